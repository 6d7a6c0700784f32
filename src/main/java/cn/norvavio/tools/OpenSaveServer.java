/*
 * Keeps the conversion server's three settings (maxcon, timeout, port) in step with a
 * server.properties file in the program's folder. The constructor creates the file if absent, lets
 * stored values override the defaults and writes the merged set straight back. Each setter
 * rewrites the file only when its value changes. start, stop and getStatus call static methods of
 * WpsConvertorHandler, so what they act on is not held by this instance.
 */
package cn.norvavio.tools;

import cn.norvavio.tools.helper.Utiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSaveServer {

	private String port = "8888";
	/**
	 * Default is the processor count the JVM reports, e.g. 8 on an eight-core machine, unless the
	 * file gives maxcon.
	 */
	private int max = Runtime.getRuntime().availableProcessors();
	private int timeout = 100;
    private Properties properties = new Properties();
    private static String filePath = Utiles.getCurrentPath()+File.separator+"server.properties";
    
    static{
    	// Static initialisers run in textual order, so these paths are set before LoggerFactory is
    	// first called for the log field below.
    	System.setProperty("logfile.name", Utiles.getCurrentPath()+File.separator+"server.log");
    	System.setProperty("error.name", Utiles.getCurrentPath()+File.separator+"error.log");
    }
    private static Logger log =  LoggerFactory.getLogger(OpenSaveServer.class);
    
    /**
     * Turns the handler's boolean into 1 (running) or 0; ServerGui tests for exactly these two
     * values.
     */
    public int getStatus(){
    	if(WpsConvertorHandler.getServerStatus()){
    		return 1;
    	}else{
    		return 0;
    	}
    }
	
    public OpenSaveServer(){
        File file = new File(filePath);
        if(!file.exists()){
        	try {
				file.createNewFile();
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
        }
        InputStream inputStream = null;
        try  {

            inputStream = new FileInputStream(filePath);
            properties.load(inputStream);
            // A missing key falls back to the current field rendered as a string, so an empty file
            // yields the defaults, e.g. "8888" for port.
            max = Integer.valueOf(properties.getProperty("maxcon", String.valueOf(max)));
            timeout = Integer.valueOf(properties.getProperty("timeout", String.valueOf(timeout)));
            port = properties.getProperty("port", port);
        } catch (FileNotFoundException e) {
        	log.error(e.getMessage(),e);
        } catch (IOException e) {
        	log.error(e.getMessage(),e);
        } finally{
        	try {
				if (inputStream != null)
					inputStream.close();
				// Writing back after loading fills in any keys the file lacked, so a freshly
				// created empty file ends up holding all three defaults.
				writeProperties();
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
        }

	}
	
	public boolean start(){
		log.info("并发数="+max);
		log.info("超时时间="+timeout);
		log.info("端口号="+port);
		return WpsConvertorHandler.start(max, timeout, Integer.valueOf(port));
	}
	
	public void stop(){
		WpsConvertorHandler.stop();
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		// Comparing first means an unchanged value never rewrites the file; port must not be null.
		if(!port.equals(this.port)){
			this.port = port;
			writeProperties();
		}
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		if(max != this.max){
			this.max = max;
			writeProperties();
		}
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		if(timeout != this.timeout){
			this.timeout = timeout;
			writeProperties();
		}
	}
	
	/**
	 * Copies the fields into the shared Properties object, which still holds any other loaded
	 * keys, and replaces the whole file with it; failures are only logged.
	 */
	private void writeProperties(){
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filePath);
			properties.setProperty("maxcon", String.valueOf(max));
			properties.setProperty("timeout", String.valueOf(timeout));
			properties.setProperty("port", port);
			properties.store(outputStream, "author: wps document convert tool! "+new Date());
			outputStream.close();
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(),e);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}
}
