/*
 * Ten package-private getters, getText0 to getText9, each build a new int array on every call and
 * return StringDecoder.decode of it with a fixed second int. No result is kept between calls.
 * Arrays run from 4 values in getText9 to 15 in getText3, and no second int repeats within this
 * table.
 */
package com.up.ads.strings;

// Encoded strings, each decoded on demand by StringDecoder.
class StringTableD3
{
    /**
     * Thirteen values paired with 424; each array stays together with its number when either is
     * edited.
     */
    static String getText0()
    {
        int[] ints = new int[]{
                11436684,
                78876606,
                44726714,
                42097679,
                65085570,
                85573300,
                98737707,
                66807700,
                17329855,
                75477812,
                48856726,
                73711112,
                99467707
        };
        return StringDecoder.decode(ints, 424);
    }

    /**
     * Thirteen values paired with 252.
     */
    static String getText1()
    {
        int[] ints = new int[]{
                50608760,
                65383234,
                92155345,
                47098696,
                20897665,
                59801066,
                92381082,
                98022130,
                98089855,
                64735415,
                24986432,
                1427553,
                35591087
        };
        return StringDecoder.decode(ints, 252);
    }

    /**
     * Fourteen values paired with 579, the largest second argument in this table.
     */
    static String getText2()
    {
        int[] ints = new int[]{
                68026570,
                50613234,
                48693207,
                6595435,
                4399855,
                33422132,
                29517574,
                57211065,
                46467665,
                92502134,
                13513228,
                23927511,
                47675335,
                13705375
        };
        return StringDecoder.decode(ints, 579);
    }

    /**
     * Fifteen values, the longest array in this table, paired with 108.
     */
    static String getText3()
    {
        int[] ints = new int[]{
                26263285,
                16407546,
                95972138,
                30958696,
                64972190,
                2677581,
                59455415,
                23576408,
                39884380,
                5622136,
                85132152,
                5667476,
                29648624,
                15402158,
                57306450
        };
        return StringDecoder.decode(ints, 108);
    }

    /**
     * Fourteen values paired with 411.
     */
    static String getText4()
    {
        int[] ints = new int[]{
                2446570,
                76344312,
                21942138,
                95232174,
                38358760,
                26084332,
                56362166,
                38243204,
                23035475,
                2167476,
                60946456,
                43445340,
                95256474,
                53135375
        };
        return StringDecoder.decode(ints, 411);
    }

    /**
     * Twelve values paired with 5, the smallest second argument in this table.
     */
    static String getText5()
    {
        int[] ints = new int[]{
                69855,
                95241078,
                2721069,
                165435,
                46954380,
                27006498,
                81199747,
                47992136,
                75748760,
                59713204,
                75017532,
                60314272
        };
        return StringDecoder.decode(ints, 5);
    }

    /**
     * Seven values paired with 308.
     */
    static String getText6()
    {
        int[] ints = new int[]{
                905485,
                3465500,
                88444460,
                82551082,
                38666606,
                16373345,
                28913285
        };
        return StringDecoder.decode(ints, 308);
    }

    /**
     * Seven values paired with 412.
     */
    static String getText7()
    {
        int[] ints = new int[]{
                79261046,
                30907854,
                76465525,
                79877784,
                68304464,
                67921109,
                75737784
        };
        return StringDecoder.decode(ints, 412);
    }

    /**
     * Thirteen values paired with 84.
     */
    static String getText8()
    {
        int[] ints = new int[]{
                73034456,
                34698808,
                74794460,
                64597777,
                34428936,
                28976684,
                44864396,
                25187707,
                51824260,
                18296600,
                1098664,
                42577700,
                84813321
        };
        return StringDecoder.decode(ints, 84);
    }

    /**
     * Four values, the shortest array in this table, paired with 190.
     */
    static String getText9()
    {
        int[] ints = new int[]{
                93412228,
                18436606,
                11875575,
                33426282
        };
        return StringDecoder.decode(ints, 190);
    }
}
