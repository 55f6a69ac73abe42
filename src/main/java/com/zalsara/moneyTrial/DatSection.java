/*
 * Pairs a section letter with a position, both set by the constructor.
 */
package com.zalsara.moneyTrial;

public class DatSection {

  public char letter;
  public int position;

  public DatSection(char sectionLetter, int sectionPosition) {
    letter = sectionLetter;
    position = sectionPosition;
  }

}
