/*
 * Runs an Apache Thrift server whose handler converts office documents by launching an external
 * converter process for each request. start obtains a single shared handler, binds a server
 * socket, serves on a background thread and spins until serving begins; stop halts the server and
 * discards the handler. Each saveAs call checks the source and target paths on the calling server
 * thread, then hands wps_save_as to a fixed-size pool and waits up to timeout seconds for its
 * result. wps_save_as picks a format table by application mode and maps the target extension to a
 * numeric format id for the converter. Success and failure counters on the shared handler feed
 * getConvertorStatus.
 */
package cn.norvavio.tools;

import cn.norvavio.tools.helper.Utiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kingsoft.APP_MODE_TYPE;
import kingsoft.WPS_ERROR_NO;
import kingsoft.WpsConvertTool;

import org.apache.commons.io.FilenameUtils;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WpsConvertorHandler implements WpsConvertTool.Iface{
	
	static {
		System.setProperty("logfile.name", Utiles.getCurrentPath() + File.separator + "server.log");
		System.setProperty("error.name", Utiles.getCurrentPath() + File.separator + "error.log");

	}
	
	/**
	 * Incremented once per saveAs result and reset to zero when getInstance rebuilds the pool.
	 */
	private int failed_count = 0;
	private int succeeded_count = 0;
	private int max;
	private int timeout; 
	private int port;
	/**
	 * Bounds how many converter processes run at once to max; Thrift server threads block on the
	 * submitted futures while tasks queue here.
	 */
	private ExecutorService fixedThreadPool = null;
	
	/**
	 * Static so that start, stop and getServerStatus all see the same server instance.
	 */
	private static TServer server = null;
	private static WpsConvertorHandler wpsConvertorHandler = null;
	private static Logger log = LoggerFactory.getLogger(WpsConvertorHandler.class);
	
	private final static List<String> allowedExt = Arrays.asList("pdf", "ofd", "html", "htm", 
			"mht", "mhtml"); 
	private final static HashMap<String, APP_MODE_TYPE> extToMode = new HashMap<String, APP_MODE_TYPE>() {
			{
				//wps
				put("wps", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("wpt", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("doc", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("dot", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("docx", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("dotx", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("docm", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("dotm", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
				put("uot", APP_MODE_TYPE.APP_MODE_TYPE_WPS);
		
				//et
				put("et", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("ett", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("xls", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("xlt", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("xlsx", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("xlsm", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				put("uos", APP_MODE_TYPE.APP_MODE_TYPE_ET);
				
				//wpp
				put("dps", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				put("dpt", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				put("ppt", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				put("pot", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				put("pps", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				put("uop", APP_MODE_TYPE.APP_MODE_TYPE_WPP);
				
			}
	};
	
	
	/**
	 * Looked up by the lower-cased target extension when the mode is WPS; the value is passed to
	 * the converter unchanged.
	 */
	private final static HashMap<String, Integer> wps_ExtToId = new HashMap<String, Integer>() {
		{
			put("wps", 0x0);
			put("doc", 0x0);
			put("wpt", 0x1);
			put("dot", 0x1);
			put("rtf", 0x6);
			put("txt", 0x7);
			put("html", 0x8);
			put("htm", 0x8);
			put("mhtml", 0x9);
			put("mhtm", 0x9);
			put("xml", 0xB);
			put("docx", 0xC);
			put("docm", 0xD);
			put("dotx", 0xE);
			put("dotm", 0xF);
			put("pdf", 0x11);
			put("uof", 0x64);
			put("uop", 0x65);
			put("ofd", 0x66);
			put("png", 0x400);
		}
	};
	private final static HashMap<String, Integer> et_ExtToId = new HashMap<String, Integer>() {
		{
			put("csv", 0x0006);
			put("dbf", 0x000B);
			put("dif", 0x0009);
			put("xls", -4143);
			put("et", 0x0002);
			put("xlt", 0x0011);
			put("prn", 0x0024);
			put("txt", 0x002A);
			put("html", 0x002C);
			put("htm", 0x002C);
			put("mht", 0x002D);
			put("mhtml", 0x002D);
			put("xml", 0x002E);
			put("xlsx", 0x0033);
			put("xlsm", 0x0034);
			put("xlam", 0x0034);
			put("ett", 0xFFF2);
			put("uof", 0xFFF3);
			put("uos", 0xFFF4);
			put("ofd", 0x0066);
		}
	};
	private final static HashMap<String, Integer> wpp_ExtToId = new HashMap<String, Integer>() {
		{
			put("ppt", 0x0001);
			put("dps", 0x0001);
			put("pot", 0x0005);
			put("dpt", 0x0005);
			put("rtf", 0x0006);
			put("pps", 0x0007);
			put("html", 0x000C);
			put("htm",  0x000C);
			put("pdf", 0x0020);
			put("xps", 0x0021);
			put("pptx", 0x0022);
		}
	};

	/**
	 * 转换器
	 * @param source 源文件路径
	 * @param target 目标文件路径
	 * @param id 应用程序类型
	 * @return 转换结果
	 */
	public static WPS_ERROR_NO wps_save_as(String source, String target, APP_MODE_TYPE id) {
		// A target without an extension matches no key in the chosen table, so it ends in
		// BAD_FILE_TYPE at the lookup below.
		String ext = FilenameUtils.getExtension(target), toolname="";
		if (ext == null)
			return WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE;
		ext = ext.toLowerCase();
		Integer formatID = null;
		HashMap<String, Integer> extToIdMap = null;
		if (id == APP_MODE_TYPE.APP_MODE_TYPE_WPS) {
			extToIdMap = wps_ExtToId;
			toolname="wpsconverttool";
		}
		else if (id == APP_MODE_TYPE.APP_MODE_TYPE_ET) {
			extToIdMap = et_ExtToId;
			toolname="etconverttool";
		}
		else if (id == APP_MODE_TYPE.APP_MODE_TYPE_WPP) {
			extToIdMap = wpp_ExtToId;
			toolname="wppconverttool";
		}
		else 
			return WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE;
		
		// The same extension can be valid in one mode and not another: a target "out.pdf" gives
		// 0x11 in WPS mode but no entry in ET mode, returning BAD_FILE_TYPE.
		formatID = extToIdMap.get(ext);
		if (formatID == null )
			return WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE;
		
		Process process = null;
		try{
			log.debug("source = " + source + ", target = " + target + ", formatid = " + formatID+", toolname " + toolname);
			// Arguments are source, target and the format id in decimal, so 0x11 is passed as
			// "17".
			ProcessBuilder pb=new ProcessBuilder("/opt/kingsoft/wps-office/office6/"+toolname,
					source,
					target,
					String.valueOf(formatID));
			// Child output goes straight to this process's own streams, so no pipe has to be
			// drained to keep the child from blocking.
			pb.inheritIO();
			process = pb.start();
			// Blocks the pool thread until the converter exits; an interrupt from a cancelled
			// future lands here.
			int ret=process.waitFor();
			log.error("返回值=" + ret);
            if(ret == 0) {  
            	return WPS_ERROR_NO.WPS_ERROR_OK;
            }  
            // 返回139但目标文件已生成，也视为成功
            else if(ret == 139 && new File(target).isFile()) {
            	return WPS_ERROR_NO.WPS_ERROR_OK;
            }
        } catch (IOException e) {
        	log.error(e.getMessage(), e);
		} catch (InterruptedException e){
        	log.error(e.getMessage(), e);
        	// 超时取消时结束转换进程
        	process.destroy();
        }
		// Any other exit code, or a failure to start the process, is reported as an unknown error.
		return WPS_ERROR_NO.WPS_ERROR_UNKNOWN_ERROR;
	}
	
	/**
	 * Reuses the existing handler; if max or timeout differ, the old pool is stopped with
	 * shutdownNow and a new one built. For example start(4, 60, p) followed by start(4, 120, p)
	 * rebuilds the pool and zeroes both counters, while a changed port alone leaves it untouched.
	 */
	private static WpsConvertorHandler getInstance(int max, int timeout, int port) {
		if (wpsConvertorHandler == null)
			wpsConvertorHandler = new WpsConvertorHandler(max, timeout, port);
		else if (wpsConvertorHandler.max != max || wpsConvertorHandler.timeout != timeout) {
			wpsConvertorHandler.max = max;
			wpsConvertorHandler.timeout = timeout;
			wpsConvertorHandler.fixedThreadPool.shutdownNow();
			wpsConvertorHandler.fixedThreadPool = Executors.newFixedThreadPool(max);
			wpsConvertorHandler.failed_count = 0;
			wpsConvertorHandler.succeeded_count = 0;
		}
		return wpsConvertorHandler;
	}
	
	public static String getConvertorStatus() {
		WpsConvertorHandler wpsConvertorHandler = WpsConvertorHandler.wpsConvertorHandler;
		if (wpsConvertorHandler == null)
			return "暂无状态信息";
		
		ThreadPoolExecutor executor = (ThreadPoolExecutor) wpsConvertorHandler.fixedThreadPool;
		long size = 0L, active = 0L, await = 0L, completed = 0L;
		
		if (executor != null) {
			size = executor.getPoolSize();
			active = executor.getActiveCount();
			completed = executor.getCompletedTaskCount();
			// Tasks neither running nor finished are counted as waiting: 10 submitted, 3 active
			// and 5 completed gives 2 waiting.
			await = executor.getTaskCount() - active - completed;		
		}
		// 线程数:pool.size()  运行中:active  等待中:await  成功:succeeded_count  失败:failed_count
		// (转换前的检查失败不经过线程池，所以成功数不能用completed - failed_count)
		return String.format("线程数:%d  运行中:%d  等待中:%d  成功:%d  失败:%d" , 
				size, active, await, wpsConvertorHandler.succeeded_count, wpsConvertorHandler.failed_count);
	}
	
	public static boolean getServerStatus() {
		if(null != server && server.isServing())
			return true;
		return false;
	}
	
	/**
	 * Returns false only when the port cannot be bound; otherwise returns true once serve()
	 * reports it is serving.
	 */
	public static boolean start(int max, int timeout, int port){
		WpsConvertorHandler handler = WpsConvertorHandler.getInstance(max, timeout, port);
        // Wraps the handler so incoming Thrift calls dispatch to saveAs and getServerState.
        WpsConvertTool.Processor<WpsConvertorHandler> processor = new WpsConvertTool.Processor<WpsConvertorHandler>(handler);

        TServerTransport serverTransport = null;
        try {
            serverTransport = new TServerSocket(port);
        } catch (TTransportException e) {
        	log.error(e.getMessage(), e);
			server = null;
			return false;
        }

        // The thread-pool server handles each client connection on its own thread, so several
        // saveAs calls can wait on the conversion pool at once.
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport).processor(processor));
        log.info("Starting the thrift server...");
	    // serve() blocks until the server is stopped, so it runs on a separate thread to let start
	    // return.
	    new Thread(new Runnable() {
			@Override
			public void run() {
				server.serve();
			}
		}).start();
	    // 等到serve()开始服务再返回，使getServerStatus()在启动后即为true
	    while (!server.isServing())
	    	Thread.yield();
	    return true;
	}
	
	public static void stop() {
		if(null != server){
			log.info("Stoping the thrift server...");
			// Makes the blocking serve() on the background thread return.
			server.stop();
	        // Queued conversions still run to completion, but no new tasks are accepted.
	        wpsConvertorHandler.fixedThreadPool.shutdown();
	        server = null;
	        // The next start builds a fresh handler with a new pool and zeroed counters.
	        wpsConvertorHandler=null;
		}
	}
	
	private WpsConvertorHandler(int max, int timeout, int port) {
		this.max = max;
		this.timeout = timeout;
		this.port = port;
		this.fixedThreadPool = Executors.newFixedThreadPool(max);
		this.failed_count = 0;
	}
	
	public synchronized void addFailedCount() {
		this.failed_count ++;
	}
	
	public synchronized void addSucceededCount() {
		this.succeeded_count ++;
	}
	
	public synchronized void clearFailedCount() {
		this.failed_count = 0;
	}

	@Override
	public WPS_ERROR_NO getServerState() {
		log.info("[" + Thread.currentThread().getId() +  "] getServerState()方法"); 
		return WPS_ERROR_NO.WPS_ERROR_OK;
	}

	@Override
	public  WPS_ERROR_NO saveAs(String source, String target, APP_MODE_TYPE id) {
		// Elapsed time is logged in whole seconds by integer division, so 2500 ms is shown as 2.
		long t1 = System.currentTimeMillis();

		log.info("[" + Thread.currentThread().getId() +  "] 调用saveAs()方法,source=" + source + ",target=" + target + ",id=" + id);
	
		WPS_ERROR_NO rst = __saveAs(source, target, id);
		// Every non-OK result counts as a failure, including path checks that fail before any task
		// reaches the pool.
		if (rst != WPS_ERROR_NO.WPS_ERROR_OK)
			this.addFailedCount();
		else
			this.addSucceededCount();
		
		long t2 = System.currentTimeMillis();
		long t = (t2 - t1)/1000;
		if (rst == WPS_ERROR_NO.WPS_ERROR_OK)
			log.info("[" + Thread.currentThread().getId() +  "] 调用saveAs()方法,source=" + source + ",target=" + target + ",id=" + id + ",耗时=" + t + "秒,结果=" + rst);
		else
			log.error("[" + Thread.currentThread().getId() +  "] 调用saveAs()方法,source=" + source + ",target=" + target + ",id=" + id + ",耗时=" + t + "秒,结果=" + rst);

		return rst;
	}
	
	private  WPS_ERROR_NO __saveAs(final String source, final String target, final APP_MODE_TYPE id) {
		if (id == null) {
			log.error("转换失败！app_mode_type = null");
			return WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE;
		}

		File fSource = new File(source);
		File fTarget = new File(target);
		// Rejects a missing source or a directory before any pool work or process launch.
		if (!fSource.exists() || fSource.isDirectory()) {
			log.error("转换失败！源文件不存在或是目录! source=" + source + ", target=" + target);
			return WPS_ERROR_NO.WPS_ERROR_FILE_NOT_EXSISTS;
		}
		
		if (fTarget.exists() && fTarget.isDirectory()) {
			log.error("转换失败！目标文件是目录! source=" + source + ", target=" + target);
			return WPS_ERROR_NO.WPS_ERROR_BAD_FILE_TYPE;
		}
		
		// Resolving to an absolute path first gives a bare name such as "out.pdf" a parent, the
		// working directory, instead of none.
		File fParent = fTarget.getAbsoluteFile().getParentFile();
		
		if (fParent.exists() && fParent.isFile()) {
			log.error("转换失败！目标文件目录是文件，无法创建文件夹! source=" + source + ", target=" + target);
			return WPS_ERROR_NO.WPS_ERROR_MKDIR_FAILED;
		}
		
		// mkdirs can return false when another request created the same directory at the same
		// moment, so existence is checked again before failing.
		if ((!fParent.exists()) && !fParent.mkdirs()) {
			if (!fParent.exists()) {
				log.error("转换失败！创建目标文件夹失败! source=" + source + ", target=" + target);
				return WPS_ERROR_NO.WPS_ERROR_MKDIR_FAILED;
			}
		}
		
		// The parameters are final so the anonymous task can capture them; the task itself only
		// calls wps_save_as.
		Future<WPS_ERROR_NO> result = fixedThreadPool.submit(new Callable<WPS_ERROR_NO>() {
			@Override
			public WPS_ERROR_NO call() throws Exception {
				return WpsConvertorHandler.wps_save_as(source, target, id);
			}
		});
		
		// 等待转换结果，超时时间单位:秒
		try{
			// The wait starts at submission, so time spent queued behind other conversions counts
			// against the timeout.
			return result.get(timeout, TimeUnit.SECONDS);
		}catch (Exception e) {
			log.error("转换失败！", e);
			// Any failure of the wait is reported as a timeout; cancel(true) drops a still-queued
			// task or interrupts the worker blocked in waitFor, whose catch then destroys the
			// converter process.
			result.cancel(true);
			return WPS_ERROR_NO.WPS_ERROR_TIMEOUT;
		}
	}  
}
