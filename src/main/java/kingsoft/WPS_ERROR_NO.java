/*
 * Defines six result codes as a Thrift enum whose integers go out through getValue and come back
 * through findByValue, with gaps in the numbering.
 */
package kingsoft;

public enum WPS_ERROR_NO implements org.apache.thrift.TEnum {
  WPS_ERROR_OK(0),
  WPS_ERROR_BAD_FILE_TYPE(1),
  WPS_ERROR_FILE_NOT_EXSISTS(2),
  WPS_ERROR_TIMEOUT(3),
  WPS_ERROR_MKDIR_FAILED(4),
  /**
   * Its code of 1000 leaves a gap after 4, so codes 5 to 999 have no constant.
   */
  WPS_ERROR_UNKNOWN_ERROR(1000);

  private final int value;

  private WPS_ERROR_NO(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static WPS_ERROR_NO findByValue(int value) { 
    switch (value) {
      case 0:
        return WPS_ERROR_OK;
      case 1:
        return WPS_ERROR_BAD_FILE_TYPE;
      case 2:
        return WPS_ERROR_FILE_NOT_EXSISTS;
      case 3:
        return WPS_ERROR_TIMEOUT;
      case 4:
        return WPS_ERROR_MKDIR_FAILED;
      case 1000:
        return WPS_ERROR_UNKNOWN_ERROR;
      default:
        // Any code without a constant, such as 5, yields null rather than WPS_ERROR_UNKNOWN_ERROR,
        // so callers must handle null separately.
        return null;
    }
  }
}
