/*
 * Checks that Gender.valuesToEnums has four entries and that, for each constant, the value mapped
 * under its toString() gives that same constant back through valueOf.
 */
package com.sforce.soap.partner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GenderTest {

  @Test
  void mapsEachValueToItsConstant() {
    assertEquals(4, Gender.valuesToEnums.size());
    for (Gender gender : Gender.values()) {
      assertEquals(gender, Gender.valueOf(Gender.valuesToEnums.get(gender.toString())));
    }
  }
}
