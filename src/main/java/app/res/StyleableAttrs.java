/*
 * Declares the app's styleable attribute id arrays as public static final int arrays and has no
 * methods, so all behavior lies in the values and their order. Each array is built once when the
 * class initializes. In every non-empty array the ids run in ascending order, so an entry's
 * position holds only while the list above it stays unchanged. The final modifier fixes only the
 * reference, so an element written by any caller is seen by every later reader of that field. Many
 * arrays are empty and several repeat ids found in others, yet each field is its own array object.
 */
package app.res;

/** Attribute id arrays of the app's styleables. */
public final class StyleableAttrs {
    /**
     * An empty array: reading any index throws ArrayIndexOutOfBoundsException, so its length of
     * zero is all a caller can use. It is a separate object, so it is not == to attrIds002 even
     * though both hold nothing.
     */
    public static final int[] attrIds001 = {};

    public static final int[] attrIds002 = {};

    /**
     * A single id at position 0. The same value also opens attrIds048 and attrIds078, and editing
     * one copy leaves the others as they were, since the arrays share no storage.
     */
    public static final int[] attrIds003 = {
        16842931
    };

    public static final int[] attrIds004 = {
        16843071
    };

    /**
     * new int[0] builds the same length-zero array as the {} form used elsewhere; the two
     * spellings behave alike.
     */
    public static final int[] attrIds005 = new int[0];

    /**
     * Ascending, like every non-empty array here: position 0 holds 2130968641 and position 5 holds
     * 2130969490. Inserting a value in the middle shifts every later position up by one.
     */
    public static final int[] attrIds006 = {
        2130968641,
        2130968648,
        2130968765,
        2130968987,
        2130969390,
        2130969490
    };

    public static final int[] attrIds007 = {
        2130968921,
        2130969044
    };

    public static final int[] attrIds008 = {};

    /**
     * Four consecutive values, so position i holds 2130968617 + i, for i from 0 to 3.
     */
    public static final int[] attrIds009 = {
        2130968617,
        2130968618,
        2130968619,
        2130968620
    };

    /**
     * attrIds134 lists these same six ids in the same order, but it is a separate array. A write
     * to one does not show in the other, and == between them is false.
     */
    public static final int[] attrIds010 = {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533
    };

    /**
     * 16843161 sits at position 1 here but at position 0 in attrIds012 and attrIds135. The same id
     * can have a different position in each array that lists it.
     */
    public static final int[] attrIds011 = {
        16842960,
        16843161
    };

    public static final int[] attrIds012 = {
        16843161,
        16843849,
        16843850,
        16843851
    };

    public static final int[] attrIds013 = {};

    public static final int[] attrIds014 = {
        2130969375,
        2130969376,
        2130969378,
        2130969379
    };

    public static final int[] attrIds015 = {
        2130969143,
        2130969144
    };

    /**
     * Where an array mixes the two magnitudes of id, ascending order puts the smaller values
     * first. Here 16843033 takes position 0 and the three larger ids take positions 1 to 3.
     */
    public static final int[] attrIds016 = {
        16843033,
        2130969366,
        2130969478,
        2130969479
    };

    public static final int[] attrIds017 = {
        16843074,
        2130969474,
        2130969475,
        2130969476
    };

    /**
     * Seven ascending ids. The first, 16842804, also opens attrIds094, attrIds145 and attrIds147.
     */
    public static final int[] attrIds018 = {
        16842804,
        16843117,
        16843118,
        16843119,
        16843120,
        16843666,
        16843667
    };

    public static final int[] attrIds019 = {};

    public static final int[] attrIds020 = {};

    public static final int[] attrIds021 = {
        2130968630
    };

    public static final int[] attrIds022 = {
        2130969076,
        2130969237
    };

    public static final int[] attrIds023 = {
        2130968642,
        2130968652,
        2130968654,
        2130969023,
        2130969200,
        2130969238,
        2130969522
    };

    /**
     * Together with attrIds025 this covers 2130968655 to 2130968661 with no value repeated. This
     * array takes 2130968655, 2130968656 and 2130968661, and attrIds025 takes the four values
     * between them.
     */
    public static final int[] attrIds024 = {
        2130968655,
        2130968656,
        2130968661
    };

    public static final int[] attrIds025 = {
        2130968657,
        2130968658,
        2130968659,
        2130968660
    };

    public static final int[] attrIds026 = {};

    public static final int[] attrIds027 = {};

    public static final int[] attrIds028 = {};

    public static final int[] attrIds029 = {};

    public static final int[] attrIds030 = {
        2130968615
    };

    public static final int[] attrIds031 = {
        2130969297,
        2130969338
    };

    public static final int[] attrIds032 = {};

    public static final int[] attrIds033 = {};

    public static final int[] attrIds034 = {
        2130968720,
        2130968739,
        2130968740,
        2130968741,
        2130969327,
        2130969353,
        2130969354
    };

    public static final int[] attrIds035 = {
        2130968751,
        2130968752
    };

    public static final int[] attrIds036 = {
        2130969040,
        2130969042,
        2130969043
    };

    public static final int[] attrIds037 = {
        2130968754,
        2130968757
    };

    public static final int[] attrIds038 = {
        2130968755,
        2130969192,
        2130969328
    };

    public static final int[] attrIds039 = {};

    public static final int[] attrIds040 = {
        2130969087,
        2130969088
    };

    public static final int[] attrIds041 = {
        16843173,
        16843551,
        2130968616
    };

    public static final int[] attrIds042 = {
        16843015,
        2130968700,
        2130968707,
        2130968708
    };

    public static final int[] attrIds043 = {};

    /**
     * The longest array here, with 90 ids. The 14 smaller values fill positions 0 to 13, and
     * 2130968663 starts the larger ones at position 14. The long run is not consecutive:
     * 2130968960 and 2130969131 are skipped, so a value's position cannot be worked out from its
     * distance to the start.
     */
    public static final int[] attrIds044 = {
        16842948,
        16842965,
        16842966,
        16842967,
        16842968,
        16842969,
        16842972,
        16843039,
        16843040,
        16843071,
        16843072,
        16843699,
        16843700,
        16843840,
        2130968663,
        2130968664,
        2130968665,
        2130968717,
        2130968811,
        2130968814,
        2130968947,
        2130968948,
        2130968949,
        2130968950,
        2130968951,
        2130968952,
        2130968953,
        2130968954,
        2130968955,
        2130968956,
        2130968957,
        2130968958,
        2130968959,
        2130968961,
        2130968962,
        2130968963,
        2130968964,
        2130968965,
        2130969081,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969094,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969102,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969108,
        2130969109,
        2130969110,
        2130969111,
        2130969112,
        2130969113,
        2130969114,
        2130969115,
        2130969116,
        2130969117,
        2130969118,
        2130969119,
        2130969120,
        2130969121,
        2130969122,
        2130969123,
        2130969124,
        2130969125,
        2130969126,
        2130969127,
        2130969128,
        2130969129,
        2130969130,
        2130969132,
        2130969133,
        2130969134,
        2130969135,
        2130969136,
        2130969137,
        2130969138,
        2130969139,
        2130969142
    };

    public static final int[] attrIds045 = {
        2130968816,
        2130969282
    };

    public static final int[] attrIds046 = {};

    public static final int[] attrIds047 = {
        2130969074,
        2130969380
    };

    /**
     * 2130969131, which attrIds044 skips between 2130969130 and 2130969132, appears here at
     * position 4, after 16842931 and the three values 2130969084 to 2130969086.
     */
    public static final int[] attrIds048 = {
        16842931,
        2130969084,
        2130969085,
        2130969086,
        2130969131,
        2130969140,
        2130969141
    };

    public static final int[] attrIds049 = {};

    public static final int[] attrIds050 = {};

    public static final int[] attrIds051 = {};

    public static final int[] attrIds052 = {
        2130968768,
        2130968902,
        2130968931,
        2130968993,
        2130969343,
        2130969347
    };

    /**
     * attrIds055 repeats this array's first id, 2130968666, on its own. 2130968667 is found only
     * here.
     */
    public static final int[] attrIds053 = {
        2130968666,
        2130968667
    };

    public static final int[] attrIds054 = {};

    public static final int[] attrIds055 = {
        2130968666
    };

    public static final int[] attrIds056 = {
        2130969065,
        2130969150
    };

    /**
     * Seven consecutive values, so position i holds 2130968968 + i. For example, position 6 holds
     * 2130968974.
     */
    public static final int[] attrIds057 = {
        2130968968,
        2130968969,
        2130968970,
        2130968971,
        2130968972,
        2130968973,
        2130968974
    };

    public static final int[] attrIds058 = {};

    public static final int[] attrIds059 = {
        16843017,
        16843264,
        2130968978
    };

    /**
     * attrIds061 is this list with the middle id 16842960 removed. 16842961 is at position 2 here
     * but at position 1 there.
     */
    public static final int[] attrIds060 = {
        16842755,
        16842960,
        16842961
    };

    public static final int[] attrIds061 = {
        16842755,
        16842961
    };

    public static final int[] attrIds062 = {};

    public static final int[] attrIds063 = {
        16843173,
        16844052
    };

    public static final int[] attrIds064 = {
        2130968624,
        2130968625,
        2130968780,
        2130968983,
        2130969283
    };

    public static final int[] attrIds065 = {};

    public static final int[] attrIds066 = {};

    public static final int[] attrIds067 = {
        2130969249,
        2130969251,
        2130969252
    };

    public static final int[] attrIds068 = {};

    public static final int[] attrIds069 = {};

    public static final int[] attrIds070 = new int[0];

    public static final int[] attrIds071 = new int[0];

    public static final int[] attrIds072 = new int[0];

    public static final int[] attrIds073 = {};

    public static final int[] attrIds074 = {};

    public static final int[] attrIds075 = {};

    /**
     * 67 ids. Its larger values follow attrIds044's run but also omit 2130969120, jumping from
     * 2130969119 to 2130969121. It ends with 2130969201, 2130969205, 2130969208 and 2130969212,
     * none of which attrIds044 lists.
     */
    public static final int[] attrIds076 = {
        16842948,
        16842996,
        16842997,
        16842999,
        16843000,
        16843001,
        16843002,
        16843701,
        16843702,
        2130968663,
        2130968664,
        2130968665,
        2130968717,
        2130968814,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969094,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969102,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969108,
        2130969109,
        2130969110,
        2130969111,
        2130969112,
        2130969113,
        2130969114,
        2130969115,
        2130969116,
        2130969117,
        2130969118,
        2130969119,
        2130969121,
        2130969122,
        2130969123,
        2130969124,
        2130969125,
        2130969126,
        2130969127,
        2130969128,
        2130969129,
        2130969130,
        2130969132,
        2130969133,
        2130969134,
        2130969135,
        2130969136,
        2130969137,
        2130969138,
        2130969139,
        2130969201,
        2130969205,
        2130969208,
        2130969212
    };

    public static final int[] attrIds077 = {};

    public static final int[] attrIds078 = {
        16842931,
        16842996,
        16842997,
        16843137
    };

    public static final int[] attrIds079 = {
        2130969037,
        2130969041
    };

    public static final int[] attrIds080 = {
        16843436,
        16843437
    };

    public static final int[] attrIds081 = {
        2130968748,
        2130969034,
        2130969035
    };

    public static final int[] attrIds082 = {
        2130968643,
        2130968644,
        2130968645,
        2130968646
    };

    public static final int[] attrIds083 = {
        2130969169,
        2130969170,
        2130969171,
        2130969172,
        2130969173
    };

    public static final int[] attrIds084 = {
        16843296
    };

    public static final int[] attrIds085 = {};

    /**
     * Shares 2130969327 and 2130969354 with attrIds034 but not 2130969353, which lies between them
     * there. So 2130969354 is at position 2 here and at position 6 in attrIds034.
     */
    public static final int[] attrIds086 = {
        2130968719,
        2130969327,
        2130969354
    };

    public static final int[] attrIds087 = {};

    public static final int[] attrIds088 = {};

    public static final int[] attrIds089 = {};

    /**
     * attrIds091 holds the identical pair as a separate object, and attrIds138 holds 2130969520
     * alone at position 0.
     */
    public static final int[] attrIds090 = {
        2130968707,
        2130969520
    };

    public static final int[] attrIds091 = {
        2130968707,
        2130969520
    };

    public static final int[] attrIds092 = {
        2130969333,
        2130969336
    };

    /**
     * attrIds094 differs from this array only at position 0 (16842804 instead of 16843958).
     * Positions 1 and 2 hold the same two ids in both.
     */
    public static final int[] attrIds093 = {
        16843958,
        16844159,
        2130969149
    };

    public static final int[] attrIds094 = {
        16842804,
        16844159,
        2130969149
    };

    public static final int[] attrIds095 = {
        2130968756,
        2130969073
    };

    public static final int[] attrIds096 = {
        2130969231
    };

    public static final int[] attrIds097 = {
        16842766,
        16842960,
        16843156,
        16843230,
        16843231,
        16843232
    };

    public static final int[] attrIds098 = {};

    public static final int[] attrIds099 = {};

    public static final int[] attrIds100 = {
        2130969213,
        2130969214,
        2130969215,
        2130969216,
        2130969217,
        2130969218
    };

    public static final int[] attrIds101 = {
        2130968623,
        2130968885,
        2130969221,
        2130969223,
        2130969264,
        2130969511
    };

    public static final int[] attrIds102 = {
        2130969241,
        2130969244
    };

    public static final int[] attrIds103 = {
        2130968628,
        2130968853,
        2130969081,
        2130969219,
        2130969222,
        2130969344
    };

    public static final int[] attrIds104 = {
        2130968868,
        2130969082
    };

    public static final int[] attrIds105 = {
        2130969427,
        2130969428,
        2130969429
    };

    public static final int[] attrIds106 = {};

    public static final int[] attrIds107 = {
        2130968753,
        2130969426
    };

    public static final int[] attrIds108 = {};

    public static final int[] attrIds109 = {
        2130969263,
        2130969265,
        2130969266,
        2130969267,
        2130969268,
        2130969270,
        2130969271
    };

    public static final int[] attrIds110 = {
        2130969276
    };

    public static final int[] attrIds111 = {
        16843126,
        16843465,
        2130969246
    };

    public static final int[] attrIds112 = {
        2130969374
    };

    /**
     * Contains 2130969120, which attrIds044 lists and attrIds076 omits. It also contains
     * 2130969222, which attrIds103 lists at position 4.
     */
    public static final int[] attrIds113 = {
        16842972,
        16843551,
        2130969120,
        2130969222,
        2130969524
    };

    public static final int[] attrIds114 = {
        2130969192
    };

    public static final int[] attrIds115 = {
        2130969210,
        2130969521
    };

    public static final int[] attrIds116 = {
        2130969303,
        2130969304
    };

    public static final int[] attrIds117 = {
        2130969248,
        2130969254
    };

    public static final int[] attrIds118 = {};

    public static final int[] attrIds119 = {
        2130969310,
        2130969311
    };

    public static final int[] attrIds120 = {
        2130969045
    };

    public static final int[] attrIds121 = {
        2130968673
    };

    public static final int[] attrIds122 = {};

    public static final int[] attrIds123 = {
        2130969329,
        2130969330,
        2130969331,
        2130969332
    };

    /**
     * Ten ids from 2130968835 to 2130968845, with 2130968840 absent. Positions 0 to 4 hold
     * 2130968835 + i, and from position 5 onward position i holds 2130968836 + i, so position 9
     * holds 2130968845.
     */
    public static final int[] attrIds124 = {
        2130968835,
        2130968836,
        2130968837,
        2130968838,
        2130968839,
        2130968841,
        2130968842,
        2130968843,
        2130968844,
        2130968845
    };

    public static final int[] attrIds125 = {};

    public static final int[] attrIds126 = {
        2130969348,
        2130969349,
        2130969350,
        2130969351
    };

    public static final int[] attrIds127 = {
        2130968704,
        2130968791,
        2130969317
    };

    public static final int[] attrIds128 = {
        2130969355
    };

    public static final int[] attrIds129 = {};

    public static final int[] attrIds130 = {
        2130969358,
        2130969359,
        2130969360
    };

    public static final int[] attrIds131 = {};

    public static final int[] attrIds132 = {
        16842930,
        16843126,
        16843131,
        16843362,
        2130969286
    };

    public static final int[] attrIds133 = {
        16842960,
        2130968815
    };

    public static final int[] attrIds134 = {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533
    };

    public static final int[] attrIds135 = {
        16843161
    };

    public static final int[] attrIds136 = {
        2130968870
    };

    public static final int[] attrIds137 = {};

    public static final int[] attrIds138 = {
        2130969520
    };

    public static final int[] attrIds139 = {
        16842754,
        16842994,
        16843087
    };

    /**
     * 26 ids from 2130969399 to 2130969425, with 2130969422 absent. Positions 0 to 22 hold
     * 2130969399 + i, and position 23 holds 2130969423 rather than 2130969422.
     */
    public static final int[] attrIds140 = {
        2130969399,
        2130969400,
        2130969401,
        2130969402,
        2130969403,
        2130969404,
        2130969405,
        2130969406,
        2130969407,
        2130969408,
        2130969409,
        2130969410,
        2130969411,
        2130969412,
        2130969413,
        2130969414,
        2130969415,
        2130969416,
        2130969417,
        2130969418,
        2130969419,
        2130969420,
        2130969421,
        2130969423,
        2130969424,
        2130969425
    };

    public static final int[] attrIds141 = {};

    public static final int[] attrIds142 = {
        2130969456
    };

    public static final int[] attrIds143 = {};

    public static final int[] attrIds144 = {
        2130969145
    };

    public static final int[] attrIds145 = {
        16842804,
        2130968911,
        2130968912
    };

    public static final int[] attrIds146 = {};

    public static final int[] attrIds147 = {
        16842804,
        16842965,
        16842998,
        16843071,
        16843072,
        16843087,
        2130968650
    };

    /**
     * Eleven ids: nine consecutive values from 16843552 to 16843560, then 16843770 and 16843840.
     * The last also appears in attrIds044 at position 13.
     */
    public static final int[] attrIds148 = {
        16843552,
        16843553,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843770,
        16843840
    };

    public static final int[] attrIds149 = {};

    public static final int[] attrIds150 = {
        2130968815,
        2130969306,
        2130969307,
        2130969308,
        2130969309
    };

    public static final int[] attrIds151 = {
        16842752,
        16842970,
        2130969250,
        2130969253,
        2130969460
    };

    public static final int[] attrIds152 = {
        16842964,
        2130968650,
        2130968651
    };

    public static final int[] attrIds153 = {
        16842948
    };

    public static final int[] attrIds154 = {
        16842960,
        16842994,
        16842995
    };

    public static final int[] attrIds155 = {
        2130969542,
        2130969543
    };

    /**
     * With attrIds157 and attrIds158, this covers every value from 2130968796 to 2130968809
     * exactly once. This array takes six of them, and the three arrays never share a value.
     */
    public static final int[] attrIds156 = {
        2130968796,
        2130968798,
        2130968799,
        2130968805,
        2130968806,
        2130968808
    };

    public static final int[] attrIds157 = {
        2130968797,
        2130968801,
        2130968802,
        2130968803,
        2130968804,
        2130968809
    };

    /**
     * Holds the two values that attrIds156 and attrIds157 leave out of 2130968796 to 2130968809:
     * 2130968800 at position 0 and 2130968807 at position 1.
     */
    public static final int[] attrIds158 = {
        2130968800,
        2130968807
    };
}
