/*
 * Ten package-private getters, getText0 to getText9, each build a new int array on every call and
 * return StringDecoder.decode of it with a fixed second int. Nothing is cached. Arrays run from 6
 * to 22 values, and getText0 and getText5 pass the same second int, 591, with different arrays.
 */
package com.up.ads.strings;

// Encoded strings, each decoded on demand by StringDecoder.
class StringTableC3
{
    /**
     * Six values, the shortest array in this table, paired with 591; the same 591 goes with a
     * different twelve-value array in getText5.
     */
    static String getText0()
    {
        int[] ints = new int[]{
                20989891,
                23384388,
                58505495,
                7019936,
                53261101,
                44421047
        };
        return StringDecoder.decode(ints, 591);
    }

    /**
     * Nine values paired with 72; the array is a local rebuilt on every call.
     */
    static String getText1()
    {
        int[] ints = new int[]{
                74191100,
                14807777,
                27422238,
                36235550,
                15561084,
                14133303,
                70708872,
                77917784,
                8896282
        };
        return StringDecoder.decode(ints, 72);
    }

    /**
     * Seven values paired with 587.
     */
    static String getText2()
    {
        int[] ints = new int[]{
                33586624,
                38466696,
                12602232,
                12816672,
                86075290,
                50033141,
                51408376
        };
        return StringDecoder.decode(ints, 587);
    }

    /**
     * Eight values paired with 90.
     */
    static String getText3()
    {
        int[] ints = new int[]{
                83524416,
                34403348,
                8786696,
                74836672,
                75242230,
                77993174,
                43496282,
                16973141
        };
        return StringDecoder.decode(ints, 90);
    }

    /**
     * Twelve values paired with 436.
     */
    static String getText4()
    {
        int[] ints = new int[]{
                44158800,
                39936606,
                12918960,
                82589855,
                68953291,
                32146600,
                81105495,
                22672222,
                53183324,
                47511111,
                23215550,
                56896726
        };
        return StringDecoder.decode(ints, 436);
    }

    /**
     * Twelve values paired with 591, the same second int as getText0, so the two calls differ only
     * in their arrays.
     */
    static String getText5()
    {
        int[] ints = new int[]{
                28043300,
                14572202,
                98026720,
                31735475,
                62968776,
                92906672,
                44554448,
                73534432,
                3481111,
                12977826,
                11064420,
                32479990
        };
        return StringDecoder.decode(ints, 591);
    }

    /**
     * Sixteen values paired with 211.
     */
    static String getText6()
    {
        int[] ints = new int[]{
                53065500,
                88243303,
                83414480,
                51362190,
                35676612,
                69138776,
                76173297,
                23353303,
                15707686,
                61316666,
                43795555,
                53539963,
                6471046,
                24238848,
                25347679,
                61253342
        };
        return StringDecoder.decode(ints, 211);
    }

    /**
     * Twenty-two values, the longest array in this table, paired with 504.
     */
    static String getText7()
    {
        int[] ints = new int[]{
                41981100,
                82687707,
                31393360,
                13211095,
                42495575,
                52205585,
                62402224,
                36963336,
                56321111,
                43514456,
                60951116,
                92494380,
                30767721,
                33075575,
                19592222,
                78245550,
                69198400,
                3838440,
                22791046,
                82968848,
                69183291,
                50368912
        };
        return StringDecoder.decode(ints, 504);
    }

    /**
     * Twelve values paired with 553, one of three twelve-value arrays here, with getText4 and
     * getText5.
     */
    static String getText8()
    {
        int[] ints = new int[]{
                17969900,
                99969909,
                43527840,
                35909855,
                24908936,
                96372220,
                64735525,
                21686696,
                44804484,
                77719873,
                81236600,
                37291115
        };
        return StringDecoder.decode(ints, 553);
    }

    /**
     * Ten values paired with 24, the smallest second argument in this table.
     */
    static String getText9()
    {
        int[] ints = new int[]{
                63159900,
                98002202,
                88211120,
                70031095,
                74015590,
                50737819,
                71386660,
                94016618,
                25084432,
                85663303
        };
        return StringDecoder.decode(ints, 24);
    }
}
