/*
 * The conversion service; only WpsConvertTool.java is taken from what thrift generates, the two
 * enums are the ones committed in src/main/java/kingsoft with the same values.
 */
namespace java kingsoft

enum APP_MODE_TYPE {
  APP_MODE_TYPE_WPS = 1,
  APP_MODE_TYPE_ET = 2,
  APP_MODE_TYPE_WPP = 3
}

enum WPS_ERROR_NO {
  WPS_ERROR_OK = 0,
  WPS_ERROR_BAD_FILE_TYPE = 1,
  WPS_ERROR_FILE_NOT_EXSISTS = 2,
  WPS_ERROR_TIMEOUT = 3,
  WPS_ERROR_MKDIR_FAILED = 4,
  WPS_ERROR_UNKNOWN_ERROR = 1000
}

service WpsConvertTool {
  WPS_ERROR_NO getServerState(),
  WPS_ERROR_NO saveAs(1: string source, 2: string target, 3: APP_MODE_TYPE id)
}
