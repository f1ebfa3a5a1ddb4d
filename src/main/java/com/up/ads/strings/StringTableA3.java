/*
 * Ten package-private getters, getText0 to getText9, each build a fresh int array on every call
 * and return StringDecoder.decode of that array with a fixed second int. Nothing is cached, so
 * each call allocates and decodes again. Array lengths run from 7 to 12 values.
 */
package com.up.ads.strings;

// Encoded strings, each decoded on demand by StringDecoder.
class StringTableA3
{
    /**
     * Nine values, passed together with 363; each getter's array and number travel as one pair and
     * are kept together when moved or edited.
     */
    static String getText0()
    {
        int[] ints = new int[]{
                77265570,
                81667707,
                41227833,
                16417679,
                31898912,
                85288800,
                37897665,
                54149945,
                31091100
        };
        return StringDecoder.decode(ints, 363);
    }

    /**
     * Twelve values paired with 421; the array is local, so no caller can alter it between calls.
     */
    static String getText1()
    {
        int[] ints = new int[]{
                46445560,
                15962216,
                46198776,
                87821099,
                46686606,
                69537763,
                68325505,
                26626660,
                84062232,
                50715475,
                57329945,
                41897700
        };
        return StringDecoder.decode(ints, 421);
    }

    /**
     * Ten values paired with 172.
     */
    static String getText2()
    {
        int[] ints = new int[]{
                76291118,
                79366702,
                78867770,
                24166618,
                9045540,
                63792202,
                99438760,
                87287735,
                75164400,
                1453345
        };
        return StringDecoder.decode(ints, 172);
    }

    /**
     * Eight values paired with 562, and a new array is built on every call.
     */
    static String getText3()
    {
        int[] ints = new int[]{
                85811097,
                97337784,
                77677784,
                4054380,
                17457805,
                88734420,
                29543309,
                1766660
        };
        return StringDecoder.decode(ints, 562);
    }

    /**
     * Seven values paired with 521, one of three seven-value arrays in this table.
     */
    static String getText4()
    {
        int[] ints = new int[]{
                18758776,
                3432204,
                99114408,
                50595475,
                69228928,
                3396696,
                78954432
        };
        return StringDecoder.decode(ints, 521);
    }

    /**
     * Seven values paired with 326.
     */
    static String getText5()
    {
        int[] ints = new int[]{
                81902194,
                41723336,
                63025525,
                84547665,
                2594428,
                70651101,
                39901121
        };
        return StringDecoder.decode(ints, 326);
    }

    /**
     * Seven values paired with 224.
     */
    static String getText6()
    {
        int[] ints = new int[]{
                54247805,
                59552224,
                65156666,
                52854464,
                41993285,
                48423315,
                87376600
        };
        return StringDecoder.decode(ints, 224);
    }

    /**
     * Eight values paired with 495.
     */
    static String getText7()
    {
        int[] ints = new int[]{
                27489981,
                40199909,
                12469900,
                45539945,
                62862194,
                6468760,
                55866630,
                56754400
        };
        return StringDecoder.decode(ints, 495);
    }

    /**
     * Twelve values paired with 291, one of three twelve-value arrays in this table.
     */
    static String getText8()
    {
        int[] ints = new int[]{
                60985560,
                81638936,
                21142196,
                54159972,
                76365525,
                19798920,
                50173312,
                64622202,
                32274456,
                22159855,
                66596630,
                49382200
        };
        return StringDecoder.decode(ints, 291);
    }

    /**
     * Twelve values paired with 458; this is the last getter, and nothing here is indexed beyond
     * getText9.
     */
    static String getText9()
    {
        int[] ints = new int[]{
                56648776,
                70154400,
                69248792,
                67487777,
                29672216,
                62859999,
                27536660,
                60614484,
                5633285,
                53904420,
                59563300,
                42846690
        };
        return StringDecoder.decode(ints, 458);
    }
}
