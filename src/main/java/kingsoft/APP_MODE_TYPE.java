/*
 * Defines three modes as a Thrift enum, each tied to a fixed integer; getValue gives the code to
 * write and findByValue turns a read code back into its constant.
 */
package kingsoft;

public enum APP_MODE_TYPE implements org.apache.thrift.TEnum {
  APP_MODE_TYPE_WPS(1),
  APP_MODE_TYPE_ET(2),
  APP_MODE_TYPE_WPP(3);

  private final int value;

  private APP_MODE_TYPE(int value) {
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
  public static APP_MODE_TYPE findByValue(int value) { 
    switch (value) {
      case 1:
        return APP_MODE_TYPE_WPS;
      case 2:
        return APP_MODE_TYPE_ET;
      case 3:
        return APP_MODE_TYPE_WPP;
      default:
        // Codes outside 1 to 3, such as 0, yield null, so callers must check the result before
        // use.
        return null;
    }
  }
}
