/*
 * Holds fixed tables of integer resource ids and the integer positions used to pick single entries
 * out of them, all assigned once in the static initializer when the class is first initialized.
 * Each ids array is written in strictly ascending order. As a result, its framework ids, the
 * smaller 0x0101 values, come before its app ids in the 0x7f range. The index constants carry no
 * link to a particular array in the code, so an index is useful only together with the array it is
 * meant for. Nothing is computed at run time, and class initialization finishes the static block
 * before any field can be read.
 */
package app.resids;

/**
 * Declared abstract and given no constructor or methods, so it cannot be instantiated directly and
 * is used only through its static fields. Every field is a blank final assigned in the static
 * block rather than at its declaration, so none of them is a compile-time constant. Other classes
 * read the values at run time instead of copying them in, and these fields cannot serve as case
 * labels in a switch.
 */
public abstract class ResourceIds {

  //
  // indices
  //
  public static final int indexA;
  /**
   * Each index names a zero-based slot in one of the ids arrays. The same value occurs under many
   * names (indexM0, indexQ0 and indexS0 are all 0), so two equal indices may point into different
   * arrays. An index is only meaningful with the array it is used against, and reading it against
   * an array that is too short throws ArrayIndexOutOfBoundsException.
   */
  public static final int indexA0;
  public static final int indexA2;
  public static final int indexA4;
  public static final int indexB;
  public static final int indexB0;
  public static final int indexB2;
  public static final int indexB3;
  public static final int indexB4;
  public static final int indexC;
  public static final int indexC0;
  public static final int indexC1;
  public static final int indexC2;
  public static final int indexC3;
  public static final int indexC4;
  public static final int indexD;
  public static final int indexD1;
  public static final int indexD2;
  public static final int indexD3;
  public static final int indexD4;
  public static final int indexE;
  public static final int indexE1;
  public static final int indexE2;
  public static final int indexE3;
  public static final int indexE4;
  public static final int indexF;
  public static final int indexF1;
  public static final int indexF2;
  public static final int indexF3;
  public static final int indexF4;
  public static final int indexG1;
  public static final int indexG2;
  public static final int indexG3;
  public static final int indexG4;
  public static final int indexH1;
  public static final int indexH2;
  public static final int indexH3;
  public static final int indexH4;
  public static final int indexI;
  public static final int indexI1;
  public static final int indexI2;
  public static final int indexI3;
  public static final int indexI4;
  public static final int indexJ1;
  public static final int indexJ2;
  public static final int indexJ3;
  public static final int indexJ4;
  public static final int indexK;
  public static final int indexK2;
  public static final int indexK3;
  public static final int indexK4;
  public static final int indexL;
  public static final int indexL1;
  public static final int indexL2;
  public static final int indexL3;
  public static final int indexM;
  public static final int indexM0;
  public static final int indexM1;
  public static final int indexM2;
  public static final int indexM3;
  public static final int indexM4;
  public static final int indexN;
  public static final int indexN0;
  public static final int indexN1;
  public static final int indexN2;
  public static final int indexN3;
  public static final int indexN4;
  public static final int indexO;
  public static final int indexO1;
  public static final int indexO2;
  public static final int indexO4;
  public static final int indexP;
  public static final int indexP1;
  public static final int indexP2;
  public static final int indexP3;
  public static final int indexQ;
  public static final int indexQ0;
  public static final int indexQ1;
  public static final int indexQ2;
  public static final int indexQ3;
  public static final int indexR;
  public static final int indexR1;
  public static final int indexR3;
  public static final int indexS;
  public static final int indexS0;
  public static final int indexS1;
  public static final int indexS3;
  public static final int indexT;
  public static final int indexT0;
  public static final int indexT1;
  public static final int indexT3;
  public static final int indexU;
  public static final int indexU1;
  public static final int indexU3;
  public static final int indexV;
  public static final int indexV3;
  public static final int indexW;
  public static final int indexW1;
  public static final int indexW2;
  public static final int indexW3;
  public static final int indexX;
  public static final int indexX0;
  public static final int indexX1;
  public static final int indexX3;
  public static final int indexY;
  public static final int indexY0;
  public static final int indexY1;
  public static final int indexY2;
  public static final int indexY3;
  public static final int indexZ;
  public static final int indexZ0;
  public static final int indexZ1;
  public static final int indexZ3;

  /**
   * Lowercase-named indices use the same digit-suffix naming as the uppercase ones, and their
   * values, set in the static block, lie between 0 and 39.
   */
  public static final int indexLowerA0;
  public static final int indexLowerA2;
  public static final int indexLowerA4;

  public static final int indexLowerB0;
  public static final int indexLowerB2;
  public static final int indexLowerB3;
  public static final int indexLowerB4;

  public static final int indexLowerC0;
  public static final int indexLowerC2;
  public static final int indexLowerC3;
  public static final int indexLowerC4;

  public static final int indexLowerD0;
  public static final int indexLowerD3;
  public static final int indexLowerD4;

  public static final int indexLowerE0;
  public static final int indexLowerE2;
  public static final int indexLowerE3;
  public static final int indexLowerE4;

  public static final int indexLowerF0;
  public static final int indexLowerF2;
  public static final int indexLowerF3;
  public static final int indexLowerF4;

  public static final int indexLowerG0;
  public static final int indexLowerG3;
  public static final int indexLowerG4;

  public static final int indexLowerH0;
  public static final int indexLowerH2;
  public static final int indexLowerH3;
  public static final int indexLowerH4;

  public static final int indexLowerI0;
  public static final int indexLowerI1;
  public static final int indexLowerI3;
  public static final int indexLowerI4;

  public static final int indexLowerJ0;
  public static final int indexLowerJ1;
  public static final int indexLowerJ2;
  public static final int indexLowerJ3;
  public static final int indexLowerJ4;

  public static final int indexLowerK0;
  public static final int indexLowerK1;
  public static final int indexLowerK2;
  public static final int indexLowerK3;
  public static final int indexLowerK4;

  public static final int indexLowerL0;
  public static final int indexLowerL1;
  public static final int indexLowerL4;

  public static final int indexLowerM0;
  public static final int indexLowerM1;
  public static final int indexLowerM2;
  public static final int indexLowerM4;

  public static final int indexLowerN0;
  public static final int indexLowerN1;
  public static final int indexLowerN2;
  public static final int indexLowerN3;
  public static final int indexLowerN4;

  public static final int indexLowerO0;
  public static final int indexLowerO1;
  public static final int indexLowerO3;
  public static final int indexLowerO4;

  public static final int indexLowerP0;
  public static final int indexLowerP1;
  public static final int indexLowerP2;
  public static final int indexLowerP3;
  public static final int indexLowerP4;

  public static final int indexLowerQ0;
  public static final int indexLowerQ1;
  public static final int indexLowerQ2;
  public static final int indexLowerQ3;
  public static final int indexLowerQ4;

  public static final int indexLowerR0;
  public static final int indexLowerR1;
  public static final int indexLowerR2;
  public static final int indexLowerR3;
  public static final int indexLowerR4;

  public static final int indexLowerS0;
  public static final int indexLowerS1;
  public static final int indexLowerS3;
  public static final int indexLowerS4;

  public static final int indexLowerT0;
  public static final int indexLowerT1;
  public static final int indexLowerT4;

  public static final int indexLowerU0;
  public static final int indexLowerU1;
  public static final int indexLowerU4;

  public static final int indexLowerV0;
  public static final int indexLowerV1;
  public static final int indexLowerV4;

  /**
   * indexLowerW, indexLowerX, indexLowerY and indexLowerZ have no digit suffix and take 0 to 3, a
   * count separate from the unsuffixed uppercase indices, which reach 16.
   */
  public static final int indexLowerW;
  public static final int indexLowerW1;
  public static final int indexLowerW2;
  public static final int indexLowerW4;

  public static final int indexLowerX;
  public static final int indexLowerX0;
  public static final int indexLowerX1;
  public static final int indexLowerX2;
  public static final int indexLowerX4;

  public static final int indexLowerY;
  public static final int indexLowerY0;
  public static final int indexLowerY1;
  public static final int indexLowerY2;
  public static final int indexLowerY4;

  public static final int indexLowerZ;
  public static final int indexLowerZ0;
  public static final int indexLowerZ1;
  public static final int indexLowerZ2;
  public static final int indexLowerZ4;

  //
  // array data: resource ids (0x0101.... framework, 0x7f...... app)
  //
  public static final int[] idsLowerA;
  /**
   * Every array lists its ids in strictly ascending order with no repeats inside one array, so
   * Arrays.binarySearch can locate an id. For example, 16842752 is 0x01010000 and 2130903040 is
   * 0x7f030000, so each framework id sorts before each app id. One id can sit at different slots
   * in different arrays: 2130903295 is slot 12 of idsLowerA, slot 3 of idsLowerK and slot 1 of
   * idsLowerT.
   */
  public static final int[] idsLowerB;
  public static final int[] idsLowerC;
  public static final int[] idsLowerD;
  public static final int[] idsLowerE;
  public static final int[] idsLowerF;
  public static final int[] idsLowerG;
  public static final int[] idsLowerH;
  public static final int[] idsLowerI;
  public static final int[] idsLowerJ;
  public static final int[] idsLowerK;
  public static final int[] idsLowerL;
  public static final int[] idsLowerM;
  public static final int[] idsLowerN;
  public static final int[] idsLowerO;
  public static final int[] idsLowerP;
  public static final int[] idsLowerQ;
  public static final int[] idsLowerR;
  public static final int[] idsLowerS;
  public static final int[] idsLowerT;
  public static final int[] idsLowerU;
  public static final int[] idsLowerV;

  public static final int[] idsG;
  public static final int[] idsH;
  public static final int[] idsJ;
  public static final int[] idsLowerW0;

  /**
   * The digit-0 arrays range from a single entry (idsP0) to sixteen entries (idsD0 and idsO0), so
   * valid slots run from 0 alone up to 0 to 15.
   */
  public static final int[] idsD0;
  public static final int[] idsE0;
  public static final int[] idsF0;
  public static final int[] idsG0;
  public static final int[] idsH0;
  public static final int[] idsI0;
  public static final int[] idsJ0;
  public static final int[] idsK0;
  public static final int[] idsL0;
  public static final int[] idsO0;
  public static final int[] idsP0;
  public static final int[] idsR0;
  public static final int[] idsU0;
  public static final int[] idsV0;
  public static final int[] idsW0;

  /**
   * The digit-1 arrays idsLowerA1, idsLowerB1, idsLowerD1 and idsLowerE1 hold framework ids only,
   * idsLowerF1, idsLowerG1 and idsA1 hold app ids only, and the rest mix both, with the framework
   * part first.
   */
  public static final int[] idsLowerA1;
  public static final int[] idsLowerB1;
  public static final int[] idsLowerC1;
  public static final int[] idsLowerD1;
  public static final int[] idsLowerE1;
  public static final int[] idsLowerF1;
  public static final int[] idsLowerG1;
  public static final int[] idsLowerH1;
  public static final int[] idsA1;
  public static final int[] idsB1;
  public static final int[] idsK1;
  public static final int[] idsV1;

  /**
   * Among the digit-2 arrays, idsLowerS2 holds only framework ids and idsLowerT2 is the longest at
   * 23 entries.
   */
  public static final int[] idsLowerD2;
  public static final int[] idsLowerG2;
  public static final int[] idsLowerI2;
  public static final int[] idsLowerL2;
  public static final int[] idsLowerO2;
  public static final int[] idsLowerS2;
  public static final int[] idsLowerT2;
  public static final int[] idsLowerU2;
  public static final int[] idsLowerV2;
  public static final int[] idsR2;
  public static final int[] idsS2;
  public static final int[] idsT2;
  public static final int[] idsU2;
  public static final int[] idsV2;
  public static final int[] idsX2;
  public static final int[] idsZ2;

  /**
   * Among the digit-3 arrays, idsO3 has 50 entries, which makes it the longest array in the class
   * after idsLowerR.
   */
  public static final int[] idsLowerA3;
  public static final int[] idsLowerL3;
  public static final int[] idsLowerM3;
  public static final int[] idsLowerT3;
  public static final int[] idsLowerU3;
  public static final int[] idsLowerV3;
  public static final int[] idsLowerW3;
  public static final int[] idsLowerX3;
  public static final int[] idsLowerY3;
  public static final int[] idsLowerZ3;
  public static final int[] idsA3;
  public static final int[] idsO3;

  /**
   * The digit-4 arrays are short except idsP4, which has 30 entries and so accepts slots 0 to 29.
   */
  public static final int[] idsL4;
  public static final int[] idsP4;
  public static final int[] idsQ4;
  public static final int[] idsR4;
  public static final int[] idsS4;
  public static final int[] idsT4;

  static {
    // Within a suffix run the values mostly climb by one per letter: indexA4 to indexF4 take 37 to
    // 42 and indexG4 to indexK4 take 45 to 49. The largest index in the class is 49, and a slot of
    // 49 can only be read from an array of at least 50 entries, which here means idsO3 (exactly
    // 50) or idsLowerR.
    indexA = 4;
    indexA0 = 3;
    indexA2 = 4;
    indexA4 = 37;
    indexB = 5;
    indexB0 = 4;
    indexB2 = 5;
    indexB3 = 0;
    indexB4 = 38;
    indexC = 6;
    indexC0 = 5;
    indexC1 = 1;
    indexC2 = 6;
    indexC3 = 1;
    indexC4 = 39;
    indexD = 7;
    indexD1 = 2;
    indexD2 = 7;
    indexD3 = 2;
    indexD4 = 40;
    indexE = 8;
    indexE1 = 3;
    indexE2 = 8;
    indexE3 = 3;
    indexE4 = 41;
    indexF = 9;
    indexF1 = 4;
    indexF2 = 9;
    indexF3 = 4;
    indexF4 = 42;
    // indexG1 to indexJ1 continue the run of indexC1 to indexF1 (1 to 4) with 5 to 8. Then indexL1
    // restarts at 0, indexM1 to indexU1 count 1 to 9, and indexW1 to indexZ1 count 0 to 3 again,
    // so the digit-1 indices form several separate numbering runs.
    indexG1 = 5;
    indexG2 = 10;
    indexG3 = 5;
    indexG4 = 45;
    indexH1 = 6;
    indexH2 = 11;
    indexH3 = 6;
    indexH4 = 46;
    indexI = 3;
    indexI1 = 7;
    indexI2 = 12;
    indexI3 = 7;
    indexI4 = 47;
    indexJ1 = 8;
    indexJ2 = 13;
    indexJ3 = 8;
    indexJ4 = 48;
    indexK = 0;
    indexK2 = 14;
    indexK3 = 9;
    indexK4 = 49;
    indexL = 2;
    indexL1 = 0;
    indexL2 = 15;
    // indexL3 is 10, indexM3 is 12 and indexN3 is 14, so neighbouring letters need not take
    // neighbouring slots. indexP3 then restarts at 0, and indexQ3 to indexZ3 run 1 to 10.
    indexL3 = 10;
    indexM = 3;
    indexM0 = 0;
    indexM1 = 1;
    indexM2 = 16;
    indexM3 = 12;
    // indexM4, indexN4 and indexO4 take 0, 1 and 2, well below the 37 to 49 of the earlier
    // uppercase digit-4 indices. The lowercase digit-4 indices take 11 to 36.
    indexM4 = 0;
    indexN = 4;
    indexN0 = 1;
    indexN1 = 2;
    indexN2 = 17;
    indexN3 = 14;
    indexN4 = 1;
    indexO = 5;
    indexO1 = 3;
    indexO2 = 18;
    indexO4 = 2;
    indexP = 6;
    indexP1 = 4;
    indexP2 = 19;
    indexP3 = 0;
    indexQ = 7;
    indexQ0 = 0;
    indexQ1 = 5;
    indexQ2 = 20;
    indexQ3 = 1;
    indexR = 8;
    indexR1 = 6;
    indexR3 = 2;
    indexS = 9;
    indexS0 = 0;
    indexS1 = 7;
    indexS3 = 3;
    indexT = 10;
    indexT0 = 1;
    indexT1 = 8;
    indexT3 = 4;
    indexU = 11;
    indexU1 = 9;
    indexU3 = 5;
    indexV = 12;
    indexV3 = 6;
    indexW = 13;
    indexW1 = 0;
    indexW2 = 0;
    indexW3 = 7;
    indexX = 14;
    indexX0 = 0;
    indexX1 = 1;
    indexX3 = 8;
    indexY = 15;
    indexY0 = 1;
    indexY1 = 2;
    indexY2 = 0;
    indexY3 = 9;
    indexZ = 16;
    indexZ0 = 2;
    indexZ1 = 3;
    indexZ3 = 10;
    // The lowercase digit-0 indices take 17 to 35 for a through s and 37 to 39 for t through v.
    // All of these lie above the uppercase digit-0 values, which stay between 0 and 5.
    indexLowerA0 = 17;
    indexLowerA2 = 4;
    indexLowerA4 = 11;
    indexLowerB0 = 18;
    indexLowerB2 = 8;
    indexLowerB3 = 0;
    indexLowerB4 = 12;
    indexLowerC0 = 19;
    indexLowerC2 = 9;
    indexLowerC3 = 1;
    indexLowerC4 = 13;
    indexLowerD0 = 20;
    indexLowerD3 = 2;
    indexLowerD4 = 14;
    indexLowerE0 = 21;
    indexLowerE2 = 0;
    indexLowerE3 = 3;
    indexLowerE4 = 15;
    indexLowerF0 = 22;
    indexLowerF2 = 1;
    indexLowerF3 = 4;
    indexLowerF4 = 16;
    indexLowerG0 = 23;
    indexLowerG3 = 5;
    indexLowerG4 = 17;
    indexLowerH0 = 24;
    indexLowerH2 = 0;
    indexLowerH3 = 6;
    indexLowerH4 = 18;
    indexLowerI0 = 25;
    indexLowerI1 = 0;
    indexLowerI3 = 7;
    indexLowerI4 = 19;
    indexLowerJ0 = 26;
    indexLowerJ1 = 1;
    indexLowerJ2 = 0;
    indexLowerJ3 = 8;
    indexLowerJ4 = 20;
    indexLowerK0 = 27;
    indexLowerK1 = 2;
    indexLowerK2 = 1;
    indexLowerK3 = 9;
    indexLowerK4 = 21;
    indexLowerL0 = 28;
    indexLowerL1 = 3;
    indexLowerL4 = 22;
    indexLowerM0 = 29;
    indexLowerM1 = 4;
    indexLowerM2 = 0;
    indexLowerM4 = 23;
    indexLowerN0 = 30;
    indexLowerN1 = 5;
    indexLowerN2 = 1;
    indexLowerN3 = 0;
    indexLowerN4 = 24;
    indexLowerO0 = 31;
    indexLowerO1 = 6;
    indexLowerO3 = 1;
    indexLowerO4 = 25;
    indexLowerP0 = 32;
    indexLowerP1 = 7;
    indexLowerP2 = 0;
    indexLowerP3 = 2;
    indexLowerP4 = 26;
    indexLowerQ0 = 33;
    indexLowerQ1 = 8;
    indexLowerQ2 = 1;
    indexLowerQ3 = 3;
    indexLowerQ4 = 27;
    indexLowerR0 = 34;
    indexLowerR1 = 9;
    indexLowerR2 = 2;
    indexLowerR3 = 4;
    indexLowerR4 = 28;
    indexLowerS0 = 35;
    indexLowerS1 = 10;
    indexLowerS3 = 5;
    indexLowerS4 = 29;
    indexLowerT0 = 37;
    indexLowerT1 = 11;
    indexLowerT4 = 30;
    indexLowerU0 = 38;
    indexLowerU1 = 12;
    indexLowerU4 = 31;
    indexLowerV0 = 39;
    indexLowerV1 = 13;
    indexLowerV4 = 32;
    // The lowercase W to Z letters appear in several runs that each start low: the unsuffixed ones
    // and the digit-2 ones take 0 to 3, while indexLowerX0 to indexLowerZ0 take 0 to 2.
    indexLowerW = 0;
    indexLowerW1 = 14;
    indexLowerW2 = 0;
    indexLowerW4 = 33;
    indexLowerX = 1;
    indexLowerX0 = 0;
    indexLowerX1 = 15;
    indexLowerX2 = 1;
    indexLowerX4 = 34;
    indexLowerY = 2;
    indexLowerY0 = 1;
    indexLowerY1 = 18;
    indexLowerY2 = 2;
    indexLowerY4 = 35;
    indexLowerZ = 3;
    indexLowerZ0 = 2;
    indexLowerZ1 = 19;
    indexLowerZ2 = 3;
    indexLowerZ4 = 36;

    // idsLowerA has 29 entries, all in the app range, so its valid slots are 0 to 28. Counting
    // from 2130903093 at slot 0, slot 11 holds 2130903276.
    idsLowerA = new int[] {
        2130903093, 2130903100, 2130903101, 2130903235, 2130903236, 2130903237, 2130903238, 2130903239,
        2130903240, 2130903266, 2130903275, 2130903276, 2130903295, 2130903354, 2130903360, 2130903366,
        2130903367, 2130903369, 2130903381, 2130903394, 2130903499, 2130903532, 2130903551, 2130903555,
        2130903556, 2130903622, 2130903625, 2130903697, 2130903707
    };
    // idsLowerB and idsLowerC each hold one framework id, so 0 is the only slot in bounds for
    // either.
    idsLowerB = new int[] {16842931};
    idsLowerC = new int[] {16843071};
    // idsLowerD has length 0, so no slot, not even 0, is in bounds. Any element read throws
    // ArrayIndexOutOfBoundsException, while a loop over it runs zero times.
    idsLowerD = new int[0];
    // idsLowerE shares 2130903093, 2130903100, 2130903354, 2130903625 and 2130903707 with
    // idsLowerA but at different slots: 2130903354 is slot 3 here and slot 13 in idsLowerA.
    idsLowerE = new int[] {2130903093, 2130903100, 2130903202, 2130903354, 2130903625, 2130903707};
    idsLowerF = new int[] {2130903314, 2130903382};
    // The one framework id, 16842994, comes first because it is numerically smaller than any
    // 0x7f-range id. Keeping the ascending order is what places framework ids ahead of app ids in
    // every mixed array.
    idsLowerG = new int[] {
        16842994, 2130903143, 2130903144, 2130903487, 2130903488, 2130903529, 2130903590, 2130903592
    };
    // Holds the same six values in the same order as idsLowerU3, but the two are separate array
    // objects, so == compares them as different while Arrays.equals reports them equal.
    idsLowerH = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    idsLowerI = new int[] {16842960, 16843161};
    idsLowerJ = new int[] {16843161, 16843849, 16843850, 16843851};
    // Three framework ids fill slots 0 to 2, so the first app id, 2130903295, lands at slot 3.
    idsLowerK = new int[] {
        16842964, 16843919, 16844096, 2130903295, 2130903315, 2130903479, 2130903480, 2130903616
    };
    idsLowerL = new int[] {2130903610, 2130903611, 2130903613, 2130903614};
    idsLowerM = new int[] {2130903477, 2130903478};
    idsLowerN = new int[] {16843033, 2130903602, 2130903695, 2130903696};
    idsLowerO = new int[] {16843074, 2130903692, 2130903693, 2130903694};
    idsLowerP = new int[] {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    // Contains 2130903340, 2130903348, 2130903657 and 2130903684, which are also the last four
    // entries of idsA3. In idsA3 they sit at slots 12 to 15.
    idsLowerQ = new int[] {
        16842804, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903280, 2130903281,
        2130903282, 2130903283, 2130903285, 2130903286, 2130903287, 2130903288, 2130903337, 2130903340,
        2130903348, 2130903412, 2130903481, 2130903657, 2130903684
    };
    // The longest array in the class. It opens with two framework ids, followed by long stretches
    // of consecutive app ids starting at 2130903040, the smallest app id used anywhere here. Where
    // a value is absent, such as 2130903053 between 2130903052 and 2130903054, every later entry
    // sits one slot earlier than an unbroken count would put it.
    idsLowerR = new int[] {
        16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
        2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
        2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
        2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
        2130903074, 2130903075, 2130903076, 2130903077, 2130903078, 2130903087, 2130903121, 2130903136,
        2130903137, 2130903138, 2130903139, 2130903140, 2130903146, 2130903147, 2130903166, 2130903173,
        2130903208, 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214, 2130903221,
        2130903222, 2130903229, 2130903247, 2130903272, 2130903273, 2130903274, 2130903277, 2130903279,
        2130903290, 2130903291, 2130903292, 2130903293, 2130903294, 2130903366, 2130903380, 2130903483,
        2130903484, 2130903485, 2130903486, 2130903489, 2130903490, 2130903491, 2130903492, 2130903493,
        2130903494, 2130903495, 2130903496, 2130903497, 2130903541, 2130903542, 2130903543, 2130903550,
        2130903552, 2130903559, 2130903561, 2130903562, 2130903563, 2130903577, 2130903578, 2130903579,
        2130903580, 2130903599, 2130903600, 2130903629, 2130903668, 2130903670, 2130903671, 2130903672,
        2130903674, 2130903675, 2130903676, 2130903677, 2130903680, 2130903681, 2130903709, 2130903710,
        2130903711, 2130903712, 2130903729, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735,
        2130903736, 2130903737, 2130903738, 2130903739, 2130903740
    };
    idsLowerS = new int[] {2130903094, 2130903104, 2130903106, 2130903524, 2130903534};
    idsLowerT = new int[] {
        2130903102, 2130903295, 2130903325, 2130903326, 2130903327, 2130903328, 2130903329, 2130903361
    };
    idsLowerU = new int[] {
        2130903102, 2130903295, 2130903386, 2130903389, 2130903391, 2130903392, 2130903395, 2130903407,
        2130903408, 2130903409, 2130903411, 2130903527
    };
    idsLowerV = new int[] {
        16843840, 2130903102, 2130903112, 2130903113, 2130903114, 2130903115, 2130903117, 2130903118,
        2130903119, 2130903581, 2130903584
    };
    idsG = new int[] {2130903079};
    // Begins with 16843071, the sole entry of idsLowerC, followed by 16843072 and then eleven app
    // ids, for 13 entries in all.
    idsH = new int[] {
        16843071, 16843072, 2130903157, 2130903158, 2130903159, 2130903161, 2130903162, 2130903163,
        2130903241, 2130903242, 2130903243, 2130903244, 2130903245
    };
    // Holds 40 entries, six framework ids followed by 34 app ids, so valid slots are 0 to 39 and
    // slot 6 holds the first app id, 2130903169.
    idsJ = new int[] {
        16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903169, 2130903170, 2130903172,
        2130903174, 2130903175, 2130903176, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182,
        2130903183, 2130903184, 2130903189, 2130903190, 2130903191, 2130903193, 2130903195, 2130903196,
        2130903197, 2130903198, 2130903199, 2130903200, 2130903201, 2130903307, 2130903359, 2130903370,
        2130903374, 2130903566, 2130903581, 2130903584, 2130903588, 2130903682, 2130903685
    };
    idsLowerW0 = new int[] {2130903168, 2130903185, 2130903186, 2130903187, 2130903593, 2130903594};
    idsD0 = new int[] {
        2130903205, 2130903206, 2130903246, 2130903316, 2130903317, 2130903318, 2130903319, 2130903320,
        2130903321, 2130903322, 2130903572, 2130903574, 2130903617, 2130903697, 2130903698, 2130903708
    };
    idsE0 = new int[] {2130903422, 2130903423};
    // Starts with 16843173, the same framework id that opens idsLowerB1.
    idsF0 = new int[] {16843173, 16843551, 2130903080};
    idsG0 = new int[] {16843015, 2130903141, 2130903148, 2130903149};
    idsH0 = new int[] {2130903410, 2130903615};
    idsI0 = new int[] {16842931, 2130903419, 2130903420, 2130903421, 2130903465, 2130903474, 2130903475};
    idsJ0 = new int[] {
        2130903085, 2130903086, 2130903107, 2130903207, 2130903284, 2130903351, 2130903598, 2130903688
    };
    idsK0 = new int[] {2130903295, 2130903323, 2130903359, 2130903588, 2130903591};
    idsL0 = new int[] {2130903110, 2130903111};
    idsO0 = new int[] {
        2130903102, 2130903103, 2130903120, 2130903295, 2130903307, 2130903330, 2130903331, 2130903359,
        2130903368, 2130903525, 2130903554, 2130903566, 2130903581, 2130903584, 2130903588, 2130903726
    };
    // Its single entry, 2130903110, is also slot 0 of idsL0.
    idsP0 = new int[] {2130903110};
    idsR0 = new int[] {2130903403, 2130903482};
    idsU0 = new int[] {2130903341, 2130903342, 2130903343, 2130903344, 2130903345, 2130903346};
    idsV0 = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130903339, 2130903347, 2130903348, 2130903349,
        2130903717
    };
    idsW0 = new int[] {16843017, 16843264, 2130903350};
    idsLowerA1 = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    idsLowerB1 = new int[] {16843173, 16844052};
    idsLowerC1 = new int[] {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130903276, 2130903278, 2130903526, 2130903587
    };
    idsLowerD1 = new int[] {16842931, 16842996, 16842997, 16843137};
    idsLowerE1 = new int[] {16843436, 16843437};
    idsLowerF1 = new int[] {2130903095, 2130903096, 2130903097, 2130903098};
    idsLowerG1 = new int[] {2130903502, 2130903503, 2130903504, 2130903505, 2130903506};
    idsLowerH1 = new int[] {
        16843191, 16843192, 16843193, 16843194, 16843237, 2130903102, 2130903103, 2130903254, 2130903295,
        2130903369, 2130903371, 2130903372, 2130903373, 2130903375, 2130903376, 2130903566, 2130903581,
        2130903584, 2130903618, 2130903619
    };
    idsA1 = new int[] {2130903167, 2130903594};
    idsB1 = new int[] {
        16843277, 2130903267, 2130903268, 2130903269, 2130903270, 2130903560, 2130903741, 2130903742,
        2130903743
    };
    idsK1 = new int[] {
        16843191, 16843192, 16843193, 16843194, 2130903387, 2130903396, 2130903397, 2130903404,
        2130903405, 2130903409
    };
    idsV1 = new int[] {
        16843237, 2130903160, 2130903169, 2130903171, 2130903566, 2130903581, 2130903584, 2130903612,
        2130903618, 2130903619
    };
    // 2130903727 here also forms the whole content of idsLowerG2 and idsLowerX3, three separate
    // arrays holding that id.
    idsLowerD2 = new int[] {2130903148, 2130903727};
    idsLowerG2 = new int[] {2130903727};
    idsLowerI2 = new int[] {2130903581, 2130903584};
    idsLowerL2 = new int[] {16844159, 2130903481};
    idsLowerO2 = new int[] {16842804, 16844159, 2130903481};
    idsLowerS2 = new int[] {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    // Holds 23 entries: thirteen framework ids fill slots 0 to 12, so slot 13 holds the first app
    // id, 2130903053.
    idsLowerT2 = new int[] {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903073, 2130903081, 2130903234,
        2130903375, 2130903376, 2130903535, 2130903586, 2130903713
    };
    idsLowerU2 = new int[] {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903553, 2130903620
    };
    // Holds 21 entries: three framework ids, then app ids from 2130903295 to 2130903527, giving
    // valid slots 0 to 20.
    idsLowerV2 = new int[] {
        16842964, 16842973, 16843039, 2130903295, 2130903353, 2130903386, 2130903388, 2130903390,
        2130903391, 2130903392, 2130903393, 2130903396, 2130903397, 2130903398, 2130903399, 2130903400,
        2130903401, 2130903402, 2130903406, 2130903409, 2130903527
    };
    idsR2 = new int[] {16843126, 16843465, 2130903536};
    idsS2 = new int[] {2130903609};
    idsT2 = new int[] {2130903537, 2130903540};
    idsU2 = new int[] {
        16842948, 16842987, 16842993, 2130903332, 2130903333, 2130903334, 2130903335, 2130903336,
        2130903418, 2130903565, 2130903597, 2130903603
    };
    idsV2 = new int[] {2130903383};
    idsX2 = new int[] {2130903116};
    idsZ2 = new int[] {
        16842970, 16843039, 16843296, 16843364, 2130903195, 2130903230, 2130903271, 2130903352,
        2130903377, 2130903417, 2130903557, 2130903558, 2130903575, 2130903576, 2130903621, 2130903626,
        2130903730
    };
    idsLowerA3 = new int[] {
        2130903249, 2130903250, 2130903251, 2130903252, 2130903253, 2130903255, 2130903256, 2130903257,
        2130903258, 2130903259
    };
    idsLowerL3 = new int[] {2130903595, 2130903596};
    idsLowerM3 = new int[] {16843039, 2130903072, 2130903083, 2130903099, 2130903295, 2130903522};
    idsLowerT3 = new int[] {16842930, 16843126, 16843131, 16843362, 2130903551};
    // Same contents as idsLowerH, in a distinct array object.
    idsLowerU3 = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    idsLowerV3 = new int[] {16843161};
    idsLowerW3 = new int[] {
        16843044, 16843045, 16843074, 2130903589, 2130903601, 2130903627, 2130903628, 2130903630,
        2130903689, 2130903690, 2130903691, 2130903714, 2130903715, 2130903716
    };
    idsLowerX3 = new int[] {2130903727};
    idsLowerY3 = new int[] {16842754, 16842994, 16843087};
    // 25 consecutive app ids from 2130903631 with 2130903653 absent. Slot k therefore holds
    // 2130903631 plus k for k up to 21, and 2130903632 plus k from slot 22 to 24: slot 22 is
    // 2130903654.
    idsLowerZ3 = new int[] {
        2130903631, 2130903632, 2130903633, 2130903634, 2130903635, 2130903636, 2130903637, 2130903638,
        2130903639, 2130903640, 2130903641, 2130903642, 2130903643, 2130903644, 2130903645, 2130903646,
        2130903647, 2130903648, 2130903649, 2130903650, 2130903651, 2130903652, 2130903654, 2130903655,
        2130903656
    };
    idsA3 = new int[] {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130903340, 2130903348, 2130903657, 2130903684
    };
    // 50 entries, two framework ids then 48 app ids, so slots 0 to 49 are valid and this array can
    // take any index value assigned above.
    idsO3 = new int[] {
        16842906, 16843088, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131,
        2130903132, 2130903133, 2130903134, 2130903135, 2130903260, 2130903261, 2130903262, 2130903263,
        2130903264, 2130903265, 2130903299, 2130903300, 2130903301, 2130903302, 2130903303, 2130903304,
        2130903308, 2130903309, 2130903310, 2130903311, 2130903312, 2130903313, 2130903355, 2130903356,
        2130903357, 2130903358, 2130903362, 2130903363, 2130903364, 2130903365, 2130903544, 2130903545,
        2130903546, 2130903547, 2130903548, 2130903581, 2130903584, 2130903604, 2130903605, 2130903606,
        2130903607, 2130903608
    };
    idsL4 = new int[] {16842804, 2130903305, 2130903306};
    // Holds 30 entries. It contains the run 2130903235 to 2130903240, which also appears in
    // idsLowerA, at slots 5 to 10 here and 3 to 8 there.
    idsP4 = new int[] {
        16842927, 16843072, 2130903142, 2130903203, 2130903204, 2130903235, 2130903236, 2130903237,
        2130903238, 2130903239, 2130903240, 2130903499, 2130903500, 2130903523, 2130903527, 2130903530,
        2130903531, 2130903551, 2130903622, 2130903623, 2130903624, 2130903697, 2130903699, 2130903700,
        2130903701, 2130903702, 2130903703, 2130903704, 2130903705, 2130903706
    };
    // Begins with 16842752, which is 0x01010000 and the smallest framework id in the class.
    idsQ4 = new int[] {16842752, 16842970, 2130903538, 2130903539, 2130903686};
    idsR4 = new int[] {16842964, 2130903102, 2130903103};
    idsS4 = new int[] {16842948};
    // The last assignment in the static block; once the block completes, every blank final field
    // above holds its value and class initialization is done.
    idsT4 = new int[] {16842960, 16842994, 16842995};
  }
}
