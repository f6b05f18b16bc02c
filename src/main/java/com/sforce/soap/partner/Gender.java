/*
 * Defines the gender constants, each carrying a string value that toString returns, and builds a
 * lookup from those values to constant names once at class load.
 */
package com.sforce.soap.partner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Gender {
  Neuter("Neuter"),
  Masculine("Masculine"),
  Feminine("Feminine"),
  AnimateMasculine("AnimateMasculine");


  /**
   * Filled by the static block below, so each key is a constant's value and each entry maps it to
   * that constant's name; here both are equal, e.g. "Neuter" to "Neuter".
   */
  public static Map<String, String> valuesToEnums = new HashMap<String, String>();

  static {
    for (Gender e : EnumSet.allOf(Gender.class)) {
      valuesToEnums.put(e.toString(), e.name());
    }
  }

  private String value;

  private Gender (String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }


}
