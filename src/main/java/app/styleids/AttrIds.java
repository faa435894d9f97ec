/*
 * Holds fixed int arrays, each an ordered set of ids, and int constants that name positions inside
 * those arrays. Each attrsNIndexK equals the K in its name and is a position within attrsN, so
 * attrsN[attrsNIndexK] reads element K of that array. Every such constant is below its array's
 * length. The values inside every array ascend. Several arrays have no index constants at all, and
 * many arrays name only some of their positions.
 */
package app.styleids;

/**
 * Наборы атрибутов ресурсов и индексы атрибутов внутри этих наборов.
 */
public abstract class AttrIds {
    /**
     * 29 elements in ascending order. Inserting or removing a value moves every later element, so
     * each index constant below would then point at a different value and would have to be
     * renumbered to match.
     */
    public static final int[] attrs1 = new int[]{2130903098, 2130903100, 2130903101, 2130903211, 2130903212,
            2130903213, 2130903214, 2130903215, 2130903216, 2130903240, 2130903252, 2130903253, 2130903290,
            2130903380, 2130903385, 2130903390, 2130903391, 2130903394, 2130903404, 2130903414, 2130903545,
            2130903588, 2130903632, 2130903637, 2130903638, 2130903720, 2130903723, 2130903797, 2130903808};
    /**
     * The named positions skip 4 to 6, 8, 11, 16, 18, 19, 21, 23 and 24; those elements exist in
     * the array but have no constant here.
     */
    public static final int attrs1Index0 = 0;
    public static final int attrs1Index1 = 1;
    public static final int attrs1Index2 = 2;
    public static final int attrs1Index3 = 3;
    public static final int attrs1Index7 = 7;
    public static final int attrs1Index9 = 9;
    public static final int attrs1Index10 = 10;
    public static final int attrs1Index12 = 12;
    public static final int attrs1Index13 = 13;
    public static final int attrs1Index14 = 14;
    public static final int attrs1Index15 = 15;
    public static final int attrs1Index17 = 17;
    public static final int attrs1Index20 = 20;
    public static final int attrs1Index22 = 22;
    public static final int attrs1Index25 = 25;
    public static final int attrs1Index26 = 26;
    public static final int attrs1Index27 = 27;
    /**
     * The highest valid position: with 29 entries, attrs1[attrs1Index28] reads 2130903808, the
     * last element.
     */
    public static final int attrs1Index28 = 28;

    /**
     * One-element array. Its only value, 16842931, is also element 0 of attrs20 and of attrs27,
     * but each array is a separate object with its own positions.
     */
    public static final int[] attrs2 = new int[]{16842931};
    public static final int attrs2Index0 = 0;

    public static final int[] attrs3 = new int[]{16843071};
    public static final int attrs3Index0 = 0;

    /**
     * Empty array of length 0. No index is valid for it, so it has no index constants.
     */
    public static final int[] attrs4 = new int[0];

    /**
     * Six elements. Position 1 (2130903100) has no named index, while 0 and 2 to 5 do.
     */
    public static final int[] attrs5 = new int[]{2130903098, 2130903100, 2130903185, 2130903380, 2130903723,
            2130903808};
    public static final int attrs5Index0 = 0;
    public static final int attrs5Index2 = 2;
    public static final int attrs5Index3 = 3;
    public static final int attrs5Index4 = 4;
    public static final int attrs5Index5 = 5;

    /**
     * Two elements and no index constants; the array is declared without any named positions.
     */
    public static final int[] attrs6 = new int[]{2130903295, 2130903405};

    /**
     * Eight elements, with a constant for each position from 0 to 7. The first value, 16842994, is
     * the smallest, which keeps the ascending order.
     */
    public static final int[] attrs7 = new int[]{16842994, 2130903138, 2130903139, 2130903536, 2130903537,
            2130903585, 2130903694, 2130903695};
    public static final int attrs7Index0 = 0;
    public static final int attrs7Index1 = 1;
    public static final int attrs7Index2 = 2;
    public static final int attrs7Index3 = 3;
    public static final int attrs7Index4 = 4;
    public static final int attrs7Index5 = 5;
    public static final int attrs7Index6 = 6;
    public static final int attrs7Index7 = 7;

    /**
     * Six elements, with every position named from 0 to 5. attrs37 holds the same six values in
     * the same order.
     */
    public static final int[] attrs8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int attrs8Index0 = 0;
    public static final int attrs8Index1 = 1;
    public static final int attrs8Index2 = 2;
    public static final int attrs8Index3 = 3;
    public static final int attrs8Index4 = 4;
    public static final int attrs8Index5 = 5;

    /**
     * Two elements, both named. The value 16843161 at index 1 here is at index 0 in attrs10, so
     * index constants from one array must not be used with another.
     */
    public static final int[] attrs9 = new int[]{16842960, 16843161};
    public static final int attrs9Index0 = 0;
    public static final int attrs9Index1 = 1;

    public static final int[] attrs10 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int attrs10Index0 = 0;
    public static final int attrs10Index1 = 1;
    public static final int attrs10Index2 = 2;
    public static final int attrs10Index3 = 3;

    /**
     * Four elements. Position 0 (16843033) has no constant, so the named positions are 1 to 3
     * only.
     */
    public static final int[] attrs11 = new int[]{16843033, 2130903706, 2130903795, 2130903796};
    public static final int attrs11Index1 = 1;
    public static final int attrs11Index2 = 2;
    public static final int attrs11Index3 = 3;

    public static final int[] attrs12 = new int[]{16843074, 2130903792, 2130903793, 2130903794};
    public static final int attrs12Index0 = 0;
    public static final int attrs12Index1 = 1;
    public static final int attrs12Index2 = 2;
    public static final int attrs12Index3 = 3;

    /**
     * Seven elements, all named from 0 to 6. The first value, 16842804, is also element 0 of
     * attrs14, where it has no constant.
     */
    public static final int[] attrs13 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};
    public static final int attrs13Index0 = 0;
    public static final int attrs13Index1 = 1;
    public static final int attrs13Index2 = 2;
    public static final int attrs13Index3 = 3;
    public static final int attrs13Index4 = 4;
    public static final int attrs13Index5 = 5;
    public static final int attrs13Index6 = 6;

    /**
     * Eleven elements. Positions 0, 7 and 10 have no constant, so the named range is not
     * contiguous.
     */
    public static final int[] attrs14 = new int[]{16842804, 2130903092, 2130903093, 2130903094, 2130903095,
            2130903096, 2130903315, 2130903338, 2130903423, 2130903511, 2130903759};
    public static final int attrs14Index1 = 1;
    public static final int attrs14Index2 = 2;
    public static final int attrs14Index3 = 3;
    public static final int attrs14Index4 = 4;
    public static final int attrs14Index5 = 5;
    public static final int attrs14Index6 = 6;
    public static final int attrs14Index8 = 8;
    public static final int attrs14Index9 = 9;

    /**
     * 121 elements, the largest array here. Valid positions run from 0 to 120.
     */
    public static final int[] attrs15 = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042,
            2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050,
            2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059,
            2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067,
            2130903068, 2130903069, 2130903070, 2130903073, 2130903074, 2130903075, 2130903076, 2130903077,
            2130903091, 2130903117, 2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903140,
            2130903141, 2130903152, 2130903157, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195,
            2130903196, 2130903197, 2130903198, 2130903199, 2130903201, 2130903224, 2130903249, 2130903250,
            2130903251, 2130903254, 2130903256, 2130903284, 2130903285, 2130903287, 2130903288, 2130903289,
            2130903390, 2130903403, 2130903534, 2130903535, 2130903538, 2130903539, 2130903540, 2130903541,
            2130903542, 2130903543, 2130903544, 2130903612, 2130903613, 2130903614, 2130903631, 2130903633,
            2130903641, 2130903662, 2130903663, 2130903664, 2130903685, 2130903686, 2130903687, 2130903688,
            2130903703, 2130903704, 2130903727, 2130903770, 2130903771, 2130903772, 2130903773, 2130903775,
            2130903776, 2130903777, 2130903778, 2130903781, 2130903782, 2130903810, 2130903811, 2130903812,
            2130903813, 2130903834, 2130903843, 2130903844, 2130903845, 2130903846, 2130903847, 2130903848,
            2130903849, 2130903850, 2130903851, 2130903852};
    /**
     * Only positions 0, 1, 80 and 110 to 120 are named. For example, attrs15[attrs15Index80] reads
     * 2130903612, the value right after 2130903544.
     */
    public static final int attrs15Index0 = 0;
    public static final int attrs15Index1 = 1;
    public static final int attrs15Index80 = 80;
    /**
     * Positions 110 to 120 are the last eleven elements, from 2130903834 through 2130903852. Their
     * count matches the array length of 121.
     */
    public static final int attrs15Index110 = 110;
    public static final int attrs15Index111 = 111;
    public static final int attrs15Index112 = 112;
    public static final int attrs15Index113 = 113;
    public static final int attrs15Index114 = 114;
    public static final int attrs15Index115 = 115;
    public static final int attrs15Index116 = 116;
    public static final int attrs15Index117 = 117;
    public static final int attrs15Index118 = 118;
    public static final int attrs15Index119 = 119;
    public static final int attrs15Index120 = 120;

    /**
     * One element, read through index 0.
     */
    public static final int[] attrs16 = new int[]{2130903080};
    public static final int attrs16Index0 = 0;

    /**
     * Three elements and no index constants.
     */
    public static final int[] attrs17 = new int[]{16843173, 16843551, 2130903081};

    public static final int[] attrs18 = new int[]{16843015, 2130903142, 2130903143};
    public static final int attrs18Index0 = 0;
    public static final int attrs18Index1 = 1;
    public static final int attrs18Index2 = 2;

    /**
     * Neither this array nor any of attrs20 through attrs25 below has index constants.
     */
    public static final int[] attrs19 = new int[]{2130903421, 2130903714};

    public static final int[] attrs20 = new int[]{16842931, 2130903428, 2130903429, 2130903430, 2130903475,
            2130903484, 2130903485};

    public static final int[] attrs21 = new int[]{2130903088, 2130903089, 2130903104, 2130903190, 2130903282,
            2130903350, 2130903702, 2130903787};

    public static final int[] attrs22 = new int[]{2130903339, 2130903340, 2130903341, 2130903342, 2130903343,
            2130903344};

    public static final int[] attrs23 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903337,
            2130903345, 2130903346, 2130903347, 2130903830};

    /**
     * Twelve elements in ascending order. The first six values are close together, and the last
     * four are consecutive.
     */
    public static final int[] attrs24 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] attrs25 = new int[]{16843173, 16844052};

    /**
     * Nine elements, with every position named from 0 to 8.
     */
    public static final int[] attrs26 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903253,
            2130903255, 2130903564, 2130903690};
    public static final int attrs26Index0 = 0;
    public static final int attrs26Index1 = 1;
    public static final int attrs26Index2 = 2;
    public static final int attrs26Index3 = 3;
    public static final int attrs26Index4 = 4;
    public static final int attrs26Index5 = 5;
    public static final int attrs26Index6 = 6;
    public static final int attrs26Index7 = 7;
    public static final int attrs26Index8 = 8;

    /**
     * Four elements. Only positions 0 and 3 are named; 16842996 and 16842997 in between have no
     * constant.
     */
    public static final int[] attrs27 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int attrs27Index0 = 0;
    public static final int attrs27Index3 = 3;

    public static final int[] attrs28 = new int[]{16843436, 16843437};
    public static final int attrs28Index0 = 0;
    public static final int attrs28Index1 = 1;

    /**
     * Six elements, all named. It shares 16842766, 16842960 and 16843156 with attrs30 at different
     * positions. For example, 16842960 is index 1 here but index 2 in attrs30, so each array needs
     * its own index constants.
     */
    public static final int[] attrs29 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int attrs29Index0 = 0;
    public static final int attrs29Index1 = 1;
    public static final int attrs29Index2 = 2;
    public static final int attrs29Index3 = 3;
    public static final int attrs29Index4 = 4;
    public static final int attrs29Index5 = 5;

    /**
     * 23 elements, with a constant for every position from 0 to 22. Positions 13 to 22 hold the
     * values from 2130903053 upward.
     */
    public static final int[] attrs30 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071,
            2130903072, 2130903082, 2130903210, 2130903400, 2130903401, 2130903591, 2130903689, 2130903814};
    public static final int attrs30Index0 = 0;
    public static final int attrs30Index1 = 1;
    public static final int attrs30Index2 = 2;
    public static final int attrs30Index3 = 3;
    public static final int attrs30Index4 = 4;
    public static final int attrs30Index5 = 5;
    public static final int attrs30Index6 = 6;
    public static final int attrs30Index7 = 7;
    public static final int attrs30Index8 = 8;
    public static final int attrs30Index9 = 9;
    public static final int attrs30Index10 = 10;
    public static final int attrs30Index11 = 11;
    public static final int attrs30Index12 = 12;
    public static final int attrs30Index13 = 13;
    public static final int attrs30Index14 = 14;
    public static final int attrs30Index15 = 15;
    public static final int attrs30Index16 = 16;
    public static final int attrs30Index17 = 17;
    public static final int attrs30Index18 = 18;
    public static final int attrs30Index19 = 19;
    public static final int attrs30Index20 = 20;
    public static final int attrs30Index21 = 21;
    public static final int attrs30Index22 = 22;

    /**
     * Nine elements. The named positions are 1, 5, 7 and 8; position 0 (16842926) is unnamed.
     */
    public static final int[] attrs31 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130903634, 2130903718};
    public static final int attrs31Index1 = 1;
    public static final int attrs31Index5 = 5;
    public static final int attrs31Index7 = 7;
    public static final int attrs31Index8 = 8;

    /**
     * Three elements. Positions 0 and 2 are named, and 16843465 at position 1 is not.
     */
    public static final int[] attrs32 = new int[]{16843126, 16843465, 2130903602};
    public static final int attrs32Index0 = 0;
    public static final int attrs32Index2 = 2;

    /**
     * One element and no index constant.
     */
    public static final int[] attrs33 = new int[]{2130903709};

    /**
     * Two elements, both named.
     */
    public static final int[] attrs34 = new int[]{2130903605, 2130903611};
    public static final int attrs34Index0 = 0;
    public static final int attrs34Index1 = 1;

    /**
     * 17 elements, all named from 0 to 16. The first four values are the smaller ones, and then
     * the values from 2130903178 upward follow.
     */
    public static final int[] attrs35 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903178, 2130903202,
            2130903244, 2130903351, 2130903402, 2130903424, 2130903639, 2130903640, 2130903683, 2130903684,
            2130903719, 2130903724, 2130903836};
    public static final int attrs35Index0 = 0;
    public static final int attrs35Index1 = 1;
    public static final int attrs35Index2 = 2;
    public static final int attrs35Index3 = 3;
    public static final int attrs35Index4 = 4;
    public static final int attrs35Index5 = 5;
    public static final int attrs35Index6 = 6;
    public static final int attrs35Index7 = 7;
    public static final int attrs35Index8 = 8;
    public static final int attrs35Index9 = 9;
    public static final int attrs35Index10 = 10;
    public static final int attrs35Index11 = 11;
    public static final int attrs35Index12 = 12;
    public static final int attrs35Index13 = 13;
    public static final int attrs35Index14 = 14;
    public static final int attrs35Index15 = 15;
    public static final int attrs35Index16 = 16;

    /**
     * Five elements, all named. Its last value, 2130903632, also appears at position 22 of attrs1
     * and position 16 of attrs41.
     */
    public static final int[] attrs36 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903632};
    public static final int attrs36Index0 = 0;
    public static final int attrs36Index1 = 1;
    public static final int attrs36Index2 = 2;
    public static final int attrs36Index3 = 3;
    public static final int attrs36Index4 = 4;

    /**
     * The same values as attrs8 in the same order. It is declared as a separate array and has no
     * index constants of its own.
     */
    public static final int[] attrs37 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * A single value, 16843161, which is also element 1 of attrs9 and element 0 of attrs10.
     */
    public static final int[] attrs38 = new int[]{16843161};

    /**
     * 14 elements and no index constants.
     */
    public static final int[] attrs39 = new int[]{16843044, 16843045, 16843074, 2130903693, 2130903705,
            2130903725, 2130903726, 2130903728, 2130903789, 2130903790, 2130903791, 2130903818, 2130903819,
            2130903820};

    /**
     * 13 elements, with every position named from 0 to 12. The last two values, 2130903338 and
     * 2130903759, are also the elements at indexes 7 and 10 of attrs14.
     */
    public static final int[] attrs40 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 2130903338, 2130903759};
    public static final int attrs40Index0 = 0;
    public static final int attrs40Index1 = 1;
    public static final int attrs40Index2 = 2;
    public static final int attrs40Index3 = 3;
    public static final int attrs40Index4 = 4;
    public static final int attrs40Index5 = 5;
    public static final int attrs40Index6 = 6;
    public static final int attrs40Index7 = 7;
    public static final int attrs40Index8 = 8;
    public static final int attrs40Index9 = 9;
    public static final int attrs40Index10 = 10;
    public static final int attrs40Index11 = 11;
    public static final int attrs40Index12 = 12;

    /**
     * 29 elements. Every position except 1 (16843072) has a constant. It shares the run 2130903211
     * to 2130903216 with attrs1, where that run sits at positions 3 to 8 rather than 5 to 10.
     */
    public static final int[] attrs41 = new int[]{16842927, 16843072, 2130903137, 2130903186, 2130903187,
            2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903216, 2130903545, 2130903546,
            2130903556, 2130903586, 2130903587, 2130903632, 2130903720, 2130903721, 2130903722, 2130903797,
            2130903799, 2130903800, 2130903801, 2130903802, 2130903803, 2130903804, 2130903805, 2130903806};
    public static final int attrs41Index0 = 0;
    public static final int attrs41Index2 = 2;
    public static final int attrs41Index3 = 3;
    public static final int attrs41Index4 = 4;
    public static final int attrs41Index5 = 5;
    public static final int attrs41Index6 = 6;
    public static final int attrs41Index7 = 7;
    public static final int attrs41Index8 = 8;
    public static final int attrs41Index9 = 9;
    public static final int attrs41Index10 = 10;
    public static final int attrs41Index11 = 11;
    public static final int attrs41Index12 = 12;
    public static final int attrs41Index13 = 13;
    public static final int attrs41Index14 = 14;
    public static final int attrs41Index15 = 15;
    public static final int attrs41Index16 = 16;
    public static final int attrs41Index17 = 17;
    public static final int attrs41Index18 = 18;
    public static final int attrs41Index19 = 19;
    public static final int attrs41Index20 = 20;
    public static final int attrs41Index21 = 21;
    public static final int attrs41Index22 = 22;
    public static final int attrs41Index23 = 23;
    public static final int attrs41Index24 = 24;
    public static final int attrs41Index25 = 25;
    public static final int attrs41Index26 = 26;
    public static final int attrs41Index27 = 27;
    public static final int attrs41Index28 = 28;

    /**
     * Five elements. Only positions 0 and 4 are named.
     */
    public static final int[] attrs42 = new int[]{16842752, 16842970, 2130903606, 2130903609, 2130903786};
    public static final int attrs42Index0 = 0;
    public static final int attrs42Index4 = 4;

    /**
     * Three elements, all named; attrs44 below is the same.
     */
    public static final int[] attrs43 = new int[]{16842964, 2130903102, 2130903103};
    public static final int attrs43Index0 = 0;
    public static final int attrs43Index1 = 1;
    public static final int attrs43Index2 = 2;

    public static final int[] attrs44 = new int[]{16842960, 16842994, 16842995};
    public static final int attrs44Index0 = 0;
    public static final int attrs44Index1 = 1;
    public static final int attrs44Index2 = 2;
}
