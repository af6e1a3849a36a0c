/*
 * Holds arrays of attribute ids together with positions inside them. Each int[] lists ids in
 * ascending order, and each index field holds the position of one id within the array its name
 * starts with. Index fields are plain literals that never read an array, so the way they are
 * interleaved with the arrays has no effect on static initialization. An index stays right only
 * while its array keeps its order: inserting or removing an id shifts every later position, and
 * each IndexN field past that point must change with it.
 */
package app.resources;

// Attribute arrays are named after their first attribute id and their length;
// each index field after its array and the position it stands for.
public abstract class Styleable {
 /**
  * The first entry, 2130968625, is 0x7f040000 (2130968576) plus 49, that is 0x7f040031, and the
  * braces hold 29 values; together these yield the name. The first id alone is not unique, since
  * the six-element array further down starts with it too.
  */
 public static int[] styleable7f040031Size29 = new int[] { 
2130968625,2130968626,2130968627,2130968669,2130968670,2130968671,2130968672,2130968673
,2130968674,2130968676,2130968681,2130968682,2130968701,2130968721,2130968722,2130968723
,2130968724,2130968725,2130968730,2130968733,2130968759,2130968784,2130968796,2130968799
,2130968800,2130968828,2130968831,2130968859,2130968868};

 /**
  * No initializer, so Java gives this static int its default of 0, the first position. Every
  * Index0 field in this class relies on that same default.
  */
 public static int styleable7f040031Size29Index0;
 /**
  * Worked case: styleable7f040031Size29[1] is 2130968626, or 0x7f040032. Named indices exist only
  * for the positions listed, so this run goes from 3 straight to 7.
  */
 public static int styleable7f040031Size29Index1 = 1;
 public static int styleable7f040031Size29Index2 = 2;
 public static int styleable7f040031Size29Index3 = 3;
 public static int styleable7f040031Size29Index7 = 7;
 public static int styleable7f040031Size29Index9 = 9;
 public static int styleable7f040031Size29Index10 = 10;
 public static int styleable7f040031Size29Index12 = 12;
 public static int styleable7f040031Size29Index13 = 13;
 public static int styleable7f040031Size29Index14 = 14;
 public static int styleable7f040031Size29Index15 = 15;
 public static int styleable7f040031Size29Index17 = 17;
 public static int styleable7f040031Size29Index20 = 20;
 public static int styleable7f040031Size29Index22 = 22;
 public static int styleable7f040031Size29Index25 = 25;
 public static int styleable7f040031Size29Index26 = 26;
 public static int styleable7f040031Size29Index27 = 27;
 public static int styleable7f040031Size29Index28 = 28;
 /**
  * Points into styleable01010034Size7, which is declared further down; position 4 there is
  * 16843120. Declaring the index before its array is harmless because its initializer is a
  * literal.
  */
 public static int styleable01010034Size7Index4 = 4;
 public static int styleable010100daSize17Index3 = 3;
 /**
  * Position 22 of the 30-element styleable010100afSize30 holds 2130968860. That array is written
  * in rows of eight, so the count is two full rows (16) plus 6.
  */
 public static int styleable010100afSize30Index22 = 22;
 /**
  * Holds the single id 16842931, which is 0x01010000 (16842752) plus 179, or 0x010100b3. The
  * four-element array further down begins with the same id, and only the Size suffix keeps the two
  * names apart.
  */
 public static int[] styleable010100b3Size1 = new int[] { 16842931};

 public static int styleable010100b3Size1Index0;
 public static int styleable01010034Size7Index5 = 5;
 /**
  * Indexes the four-element styleable010100b3Size4, not the one-element array just above. Both
  * Index0 fields are 0 by default, but they name different arrays.
  */
 public static int styleable010100b3Size4Index0;
 public static int styleable010100daSize17Index4 = 4;
 public static int styleable010100afSize30Index23 = 23;
 public static int[] styleable0101013fSize1 = new int[] { 16843071};

 public static int styleable0101013fSize1Index0;
 public static int styleable01010034Size7Index6 = 6;
 public static int styleable010100b3Size4Index3 = 3;
 public static int styleable010100daSize17Index5 = 5;
 public static int styleable010100afSize30Index24 = 24;
 /**
  * Shares its first two ids with styleable7f040031Size29, yet a given id sits at a different
  * position in each: 2130968721 is position 3 here and 13 there. Index fields of one array must
  * therefore not be used on the other.
  */
 public static int[] styleable7f040031Size6 = new int[] { 2130968625,2130968626,2130968653,2130968721,2130968831,2130968868};

 public static int styleable7f040031Size6Index0;
 public static int styleable7f040031Size6Index2 = 2;
 public static int styleable7f040031Size6Index3 = 3;
 public static int styleable7f040031Size6Index4 = 4;
 public static int styleable7f040031Size6Index5 = 5;
 /**
  * Ids from the 0x0101 range come first and ids from the 0x7f04 range follow, which keeps the
  * whole array in ascending numeric order, as every array in this class is.
  */
 public static int[] styleable010100f2Size8 = new int[] { 16842994,2130968639,2130968640,2130968748,2130968749,2130968781,2130968818,2130968819};

 public static int styleable010100daSize17Index6 = 6;
 public static int styleable010100afSize30Index25 = 25;
 /**
  * Four ids: 16843033 (0x01010119), then three from the 0x7f04 range. Its index fields cover
  * positions 1 to 3 only.
  */
 public static int[] styleable01010119Size4 = new int[] { 16843033,2130968824,2130968857,2130968858};

 /**
  * Position 1 of the 21-element styleable01010034Size21 is 2130968620, whereas position 1 of
  * styleable01010034Size7 is 16843117. Both arrays start with 16842804.
  */
 public static int styleable01010034Size21Index1 = 1;
 public static int styleable010102acSize2Index0;
 public static int styleable010100daSize17Index7 = 7;
 public static int styleable010100afSize30Index26 = 26;
 public static int[] styleable01010142Size4 = new int[] { 16843074,2130968854,2130968855,2130968856};

 public static int styleable01010034Size21Index2 = 2;
 public static int styleable010102acSize2Index1 = 1;
 public static int styleable010100daSize17Index8 = 8;
 public static int styleable010100afSize30Index27 = 27;
 public static int[] styleable01010034Size7 = new int[] { 16842804,16843117,16843118,16843119,16843120,16843666,16843667};

 public static int styleable01010034Size21Index3 = 3;
 public static int styleable010100daSize17Index9 = 9;
 public static int styleable010100afSize30Index28 = 28;
 public static int[] styleable01010034Size21 = new int[] { 16842804,2130968620,2130968621,2130968622,2130968623,2130968624,2130968686,2130968687
,2130968688,2130968689,2130968691,2130968692,2130968693,2130968694,2130968705,2130968707
,2130968717,2130968741,2130968743,2130968837,2130968848};

 public static int styleable01010034Size21Index4 = 4;
 public static int styleable0101000eSize6Index0;
 public static int styleable010100daSize17Index10 = 10;
 public static int styleable010100afSize30Index29 = 29;
 /**
  * The 125 ids are laid out eight per row, so position p sits in row p / 8 at column p % 8. For
  * example, attr7f040002's value 2130968578 is at position 4.
  */
 public static int[] styleable01010057Size125 = new int[] { 16842839,16842926,2130968576,2130968577,2130968578,2130968579,2130968580,2130968581
,2130968582,2130968583,2130968584,2130968585,2130968586,2130968587,2130968588,2130968590
,2130968591,2130968592,2130968593,2130968594,2130968595,2130968596,2130968597,2130968598
,2130968599,2130968600,2130968601,2130968602,2130968603,2130968604,2130968605,2130968606
,2130968609,2130968610,2130968611,2130968612,2130968613,2130968619,2130968631,2130968632
,2130968633,2130968634,2130968635,2130968636,2130968641,2130968642,2130968650,2130968651
,2130968657,2130968658,2130968659,2130968660,2130968661,2130968662,2130968663,2130968664
,2130968665,2130968666,2130968675,2130968678,2130968679,2130968680,2130968683,2130968685
,2130968696,2130968697,2130968698,2130968699,2130968700,2130968723,2130968729,2130968744
,2130968745,2130968746,2130968747,2130968750,2130968751,2130968752,2130968753,2130968754
,2130968755,2130968756,2130968757,2130968758,2130968792,2130968793,2130968794,2130968795
,2130968797,2130968804,2130968805,2130968806,2130968807,2130968810,2130968811,2130968812
,2130968813,2130968821,2130968822,2130968835,2130968838,2130968839,2130968840,2130968841
,2130968842,2130968843,2130968844,2130968845,2130968846,2130968847,2130968869,2130968870
,2130968871,2130968872,2130968878,2130968886,2130968887,2130968888,2130968889,2130968890
,2130968891,2130968892,2130968893,2130968894,2130968895};

 /**
  * The default 0 reads 16842839, the 0x01010057 id that the name is taken from.
  */
 public static int styleable01010057Size125Index0;
 public static int styleable01010057Size125Index1 = 1;
 public static int[] styleable7f040026Size1 = new int[] { 2130968614};

 public static int styleable01010034Size21Index5 = 5;
 public static int styleable0101000eSize6Index1 = 1;
 public static int styleable010100daSize17Index11 = 11;
 public static int[] styleable01010107Size4 = new int[] { 16843015,2130968637,2130968643,2130968644};

 public static int styleable01010034Size21Index6 = 6;
 public static int styleable0101000eSize6Index2 = 2;
 public static int styleable010100daSize17Index12 = 12;
 /**
  * The default 0 reads 16842752 from styleable01010000Size5; its neighbour Index4 reads the last
  * element, 2130968849.
  */
 public static int styleable01010000Size5Index0;
 public static int[] styleable010100afSize9 = new int[] { 16842927,16842948,16843046,16843047,16843048,2130968682,2130968684,2130968762
,2130968816};

 public static int styleable01010034Size21Index7 = 7;
 public static int styleable0101000eSize6Index3 = 3;
 public static int styleable010100daSize17Index13 = 13;
 public static int styleable01010000Size5Index4 = 4;
 public static int[] styleable010100b3Size4 = new int[] { 16842931,16842996,16842997,16843137};

 public static int styleable01010034Size21Index8 = 8;
 public static int styleable0101000eSize6Index4 = 4;
 public static int styleable010100daSize17Index14 = 14;
 public static int[] styleable010102acSize2 = new int[] { 16843436,16843437};

 public static int styleable01010034Size21Index9 = 9;
 public static int styleable0101000eSize6Index5 = 5;
 public static int styleable010100daSize17Index15 = 15;
 public static int styleable010100d4Size3Index0;
 public static int[] styleable0101000eSize6 = new int[] { 16842766,16842960,16843156,16843230,16843231,16843232};

 public static int styleable01010034Size21Index10 = 10;
 public static int styleable010100daSize17Index16 = 16;
 public static int styleable010100d4Size3Index1 = 1;
 /**
  * Overlaps styleable0101000eSize6 in several ids, but at shifted positions: 16842766 is position
  * 0 there and 1 here, because 16842754 comes before it.
  */
 public static int[] styleable01010002Size23 = new int[] { 16842754,16842766,16842960,16843014,16843156,16843230,16843231,16843233
,16843234,16843235,16843236,16843237,16843375,2130968589,2130968607,2130968608
,2130968616,2130968668,2130968726,2130968727,2130968786,2130968815,2130968873};

 public static int styleable01010034Size21Index11 = 11;
 public static int styleable01010002Size23Index0;
 public static int styleable010100d4Size3Index2 = 2;
 public static int[] styleable010100aeSize9 = new int[] { 16842926,16843052,16843053,16843054,16843055,16843056,16843057,2130968798,2130968826};

 public static int styleable01010034Size21Index12 = 12;
 public static int styleable01010002Size23Index1 = 1;
 /**
  * The default 0 belongs to styleable010100b2Size5, whose positions 0 to 4 all have fields.
  * Position 4 reads 2130968796, which also sits at position 17 of styleable010100afSize30.
  */
 public static int styleable010100b2Size5Index0;
 public static int[] styleable01010176Size3 = new int[] { 16843126,16843465,2130968787};

 public static int styleable01010034Size21Index13 = 13;
 public static int styleable01010002Size23Index2 = 2;
 public static int styleable010100b2Size5Index1 = 1;
 public static int styleable010100d0Size3Index0;
 public static int[] styleable7f0400d4Size2 = new int[] { 2130968788,2130968791};

 public static int styleable01010034Size21Index14 = 14;
 public static int styleable01010002Size23Index3 = 3;
 public static int styleable010100b2Size5Index2 = 2;
 public static int styleable010100d0Size3Index1 = 1;
 /**
  * Every position from 0 to 16 of this array has an index field, spread through the class; Index0,
  * near the bottom, relies on the default 0.
  */
 public static int[] styleable010100daSize17 = new int[] { 16842970,16843039,16843296,16843364,2130968652,2130968667,2130968677,2130968720
,2130968728,2130968742,2130968801,2130968802,2130968808,2130968809,2130968827,2130968832
,2130968879};

 public static int styleable01010034Size21Index17 = 17;
 public static int styleable01010002Size23Index4 = 4;
 public static int styleable010100b2Size5Index3 = 3;
 public static int styleable010100d0Size3Index2 = 2;
 public static int[] styleable010100b2Size5 = new int[] { 16842930,16843126,16843131,16843362,2130968796};

 public static int styleable01010034Size21Index18 = 18;
 public static int styleable01010002Size23Index5 = 5;
 public static int styleable010100b2Size5Index4 = 4;
 /**
  * Its last four ids also end styleable01010034Size21, but at other positions: 2130968707 is 12
  * here and 15 there.
  */
 public static int[] styleable01010095Size16 = new int[] { 16842901,16842902,16842903,16842904,16842906,16842907,16843105,16843106
,16843107,16843108,16843692,16844165,2130968707,2130968717,2130968837,2130968848};

 public static int styleable01010095Size16Index0;
 public static int styleable01010002Size23Index6 = 6;
 public static int styleable01010002Size23Index7 = 7;
 public static int styleable01010002Size23Index8 = 8;
 public static int styleable01010095Size16Index1 = 1;
 /**
  * Row 10 of the 125-element array starts at position 80, so position 84 is that row's fifth
  * entry, 2130968792, or 0x7f0400d8.
  */
 public static int styleable01010057Size125Index84 = 84;
 public static int styleable01010002Size23Index9 = 9;
 public static int styleable01010095Size16Index2 = 2;
 /**
  * Position 114 falls in row 14, which starts at 112, so it is that row's third entry, 2130968878.
  */
 public static int styleable01010057Size125Index114 = 114;
 public static int styleable01010002Size23Index10 = 10;
 public static int styleable01010095Size16Index10 = 10;
 public static int styleable01010057Size125Index115 = 115;
 public static int styleable01010002Size23Index11 = 11;
 public static int styleable01010095Size16Index11 = 11;
 public static int styleable01010057Size125Index116 = 116;
 public static int styleable01010002Size23Index12 = 12;
 public static int styleable01010095Size16Index12 = 12;
 /**
  * Begins with the same id as styleable010100afSize9 (16842927), but its second id is 16843072
  * rather than 16842948, so every position past 0 differs between the two arrays.
  */
 public static int[] styleable010100afSize30 = new int[] { 16842927,16843072,2130968638,2130968654,2130968655,2130968669,2130968670,2130968671
,2130968672,2130968673,2130968674,2130968759,2130968760,2130968761,2130968780,2130968782
,2130968783,2130968796,2130968828,2130968829,2130968830,2130968859,2130968860,2130968861
,2130968862,2130968863,2130968864,2130968865,2130968866,2130968867};

 public static int styleable01010057Size125Index117 = 117;
 public static int styleable01010002Size23Index13 = 13;
 public static int styleable01010095Size16Index13 = 13;
 public static int[] styleable01010000Size5 = new int[] { 16842752,16842970,2130968789,2130968790,2130968849};

 public static int styleable01010057Size125Index118 = 118;
 public static int styleable01010002Size23Index14 = 14;
 public static int styleable01010095Size16Index14 = 14;
 /**
  * styleable010100d4Size3 has a field for each of its three positions, Index0 through Index2, all
  * declared above it.
  */
 public static int[] styleable010100d4Size3 = new int[] { 16842964,2130968628,2130968629};

 public static int styleable01010057Size125Index119 = 119;
 public static int styleable01010002Size23Index15 = 15;
 public static int styleable01010095Size16Index15 = 15;
 public static int styleable01010057Size125Index120 = 120;
 public static int styleable01010002Size23Index16 = 16;
 public static int styleable010100f2Size8Index0;
 public static int styleable01010057Size125Index121 = 121;
 public static int styleable01010002Size23Index17 = 17;
 public static int styleable010100f2Size8Index1 = 1;
 /**
  * Defaults to 0; with Index2 through Index29 declared across the class, every position of this
  * array except 1 has a field.
  */
 public static int styleable010100afSize30Index0;
 public static int styleable01010057Size125Index122 = 122;
 public static int styleable01010002Size23Index18 = 18;
 public static int styleable010100afSize30Index2 = 2;
 public static int styleable010100f2Size8Index2 = 2;
 /**
  * Its first id, 16842960, also appears in styleable0101000eSize6 at position 1 and in
  * styleable01010002Size23 at position 2.
  */
 public static int[] styleable010100d0Size3 = new int[] { 16842960,16842994,16842995};

 public static int styleable01010057Size125Index123 = 123;
 public static int styleable01010002Size23Index19 = 19;
 public static int styleable010100afSize30Index3 = 3;
 public static int styleable010100f2Size8Index3 = 3;
 public static int styleable01010057Size125Index124 = 124;
 public static int styleable01010002Size23Index20 = 20;
 public static int styleable010100afSize30Index4 = 4;
 public static int styleable010100f2Size8Index4 = 4;
 public static int styleable01010002Size23Index21 = 21;
 public static int styleable010100afSize30Index5 = 5;
 public static int styleable010100f2Size8Index5 = 5;
 /**
  * The default 0 selects the only id of styleable7f040026Size1, 2130968614, which is 0x7f040026.
  */
 public static int styleable7f040026Size1Index0;
 public static int styleable01010002Size23Index22 = 22;
 public static int styleable010100afSize30Index6 = 6;
 public static int styleable010100f2Size8Index6 = 6;
 public static int styleable010100afSize30Index7 = 7;
 public static int styleable010100f2Size8Index7 = 7;
 /**
  * The default 0 picks 16843015 from styleable01010107Size4; Index1 to Index3 follow below, so all
  * four positions are named.
  */
 public static int styleable01010107Size4Index0;
 public static int styleable010100aeSize9Index1 = 1;
 public static int styleable010100afSize30Index8 = 8;
 public static int styleable01010107Size4Index1 = 1;
 public static int styleable010100aeSize9Index5 = 5;
 public static int styleable010100afSize30Index9 = 9;
 public static int styleable01010119Size4Index1 = 1;
 public static int styleable01010107Size4Index2 = 2;
 public static int styleable010100aeSize9Index7 = 7;
 public static int styleable010100afSize30Index10 = 10;
 public static int styleable01010119Size4Index2 = 2;
 public static int styleable01010107Size4Index3 = 3;
 public static int styleable010100aeSize9Index8 = 8;
 public static int styleable010100afSize30Index11 = 11;
 public static int styleable01010119Size4Index3 = 3;
 public static int styleable010100afSize30Index12 = 12;
 public static int styleable010100afSize9Index0;
 public static int styleable01010176Size3Index0;
 public static int styleable010100afSize30Index13 = 13;
 public static int styleable01010142Size4Index0;
 public static int styleable010100afSize9Index1 = 1;
 public static int styleable01010176Size3Index2 = 2;
 public static int styleable010100afSize30Index14 = 14;
 public static int styleable01010142Size4Index1 = 1;
 public static int styleable010100afSize9Index2 = 2;
 public static int styleable010100afSize30Index15 = 15;
 public static int styleable01010142Size4Index2 = 2;
 public static int styleable010100afSize9Index3 = 3;
 /**
  * In styleable7f0400d4Size2, position 0 is 2130968788 (0x7f0400d4) and position 1 is 2130968791.
  */
 public static int styleable7f0400d4Size2Index0;
 public static int styleable010100afSize30Index16 = 16;
 public static int styleable01010142Size4Index3 = 3;
 public static int styleable010100afSize9Index4 = 4;
 public static int styleable7f0400d4Size2Index1 = 1;
 public static int styleable010100afSize30Index17 = 17;
 public static int styleable010100afSize9Index5 = 5;
 public static int styleable010100afSize30Index18 = 18;
 public static int styleable01010034Size7Index0;
 public static int styleable010100afSize9Index6 = 6;
 public static int styleable010100daSize17Index0;
 public static int styleable010100afSize30Index19 = 19;
 public static int styleable01010034Size7Index1 = 1;
 public static int styleable010100afSize9Index7 = 7;
 public static int styleable010100daSize17Index1 = 1;
 public static int styleable010100afSize30Index20 = 20;
 public static int styleable01010034Size7Index2 = 2;
 public static int styleable010100afSize9Index8 = 8;
 public static int styleable010100daSize17Index2 = 2;
 public static int styleable010100afSize30Index21 = 21;
 /**
  * Together with Index0 to Index2 just above and Index4 to Index6 near the top, this gives every
  * position of the seven-element styleable01010034Size7 a field. This one reads 16843119.
  */
 public static int styleable01010034Size7Index3 = 3;
}
