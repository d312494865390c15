/*
 * Describes a target type by an input type string and a unit.
 */
package com.norvolin.haccp.models;

public class InHouseControlTargetType extends AbstractInhouseModel {

  /**
   * Known inputType values; setInputType accepts any string, so these are not enforced here.
   */
  public static final String INPUTTYPE_TEMPERATURE = "temperature";
  public static final String INPUTTYPE_MANUAL_TEMPERATURE = "manual_temperature";
  public static final String INPUTTYPE_ACCEPTANCE_INSPECTION_TEMP = "acceptance_inspection_temp";
  public static final String INPUTTYPE_ACCEPTANCE_INSPECTION_SENS = "acceptance_inspection_sens";
  public static final String INPUTTYPE_OK_NOK = "ok_nok";
  public static final String INPUTTYPE_ONE_DECIMAL = "one_decimal";
  public static final String INPUTTYPE_ID_PLUS_TEXT = "id_plus_text";
  private String inputType;
  /**
   * Unit text as given, with no conversion.
   */
  private String unit;

  public String getInputType() {
    return this.inputType;
  }

  public String getUnit() {
    return this.unit;
  }

  public void setInputType(String inputType) {
    this.inputType = inputType;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }
}
