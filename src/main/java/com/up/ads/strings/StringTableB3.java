/*
 * Ten package-private getters, getText0 to getText9, each build a new int array on every call and
 * return StringDecoder.decode of it with a fixed second int, so repeated calls repeat both the
 * allocation and the decode. The arrays here are longer than in the other tables shown, from 20
 * values in getText4 to 30 in getText0. No second int repeats within this table.
 */
package com.up.ads.strings;

// Encoded strings, each decoded on demand by StringDecoder.
class StringTableB3
{
    /**
     * Thirty values, the longest array in this table, paired with 347; the array and that number
     * are passed as one pair and are kept together if either is changed.
     */
    static String getText0()
    {
        int[] ints = new int[]{
                52438528,
                10233291,
                28047770,
                12071110,
                4197707,
                68203342,
                41777224,
                10091065,
                77076600,
                41782064,
                95802222,
                87496660,
                82472132,
                71746582,
                83676660,
                16411110,
                61699909,
                9601114,
                55299603,
                77814432,
                92267735,
                50091099,
                82503321,
                85627280,
                80173123,
                66037308,
                47222064,
                39578776,
                98017812,
                56036348
        };
        return StringDecoder.decode(ints, 347);
    }

    /**
     * Twenty-two values paired with 461; the array is a local, so callers can neither see nor
     * alter it.
     */
    static String getText1()
    {
        int[] ints = new int[]{
                75531084,
                40367777,
                99293336,
                56935330,
                54281097,
                71732220,
                56322220,
                24079909,
                43577798,
                1369288,
                18840,
                11286690,
                19419288,
                40175525,
                39902220,
                81281118,
                64646630,
                14851115,
                85747735,
                74489882,
                37106648,
                64507707
        };
        return StringDecoder.decode(ints, 461);
    }

    /**
     * Twenty-five values paired with 397. The result of decode is returned directly, so whatever
     * decode yields is what the caller gets.
     */
    static String getText2()
    {
        int[] ints = new int[]{
                31549594,
                73339999,
                398928,
                60163348,
                72867777,
                24029981,
                29392132,
                3667679,
                54984440,
                73758880,
                77159909,
                68545570,
                38769288,
                12012210,
                87125575,
                60719288,
                612210,
                67846660,
                98767826,
                36337735,
                48657805,
                39093315,
                81948784,
                12398864,
                97242202
        };
        return StringDecoder.decode(ints, 397);
    }

    /**
     * Twenty-one values paired with 245, one of three twenty-one-value arrays in this table,
     * alongside getText5 and getText6.
     */
    static String getText3()
    {
        int[] ints = new int[]{
                16375525,
                60928880,
                405580,
                27389909,
                6164456,
                69138920,
                322232,
                97579945,
                90325580,
                83517735,
                8462194,
                9922216,
                57117665,
                52327833,
                32661105,
                5316648,
                79545540,
                58821115,
                16546624,
                81707777,
                42236714
        };
        return StringDecoder.decode(ints, 245);
    }

    /**
     * Twenty values, the shortest array in this table, paired with 218.
     */
    static String getText4()
    {
        int[] ints = new int[]{
                21453315,
                25274440,
                76684464,
                74929909,
                9873342,
                22911115,
                39415580,
                30655525,
                55161116,
                26718840,
                30191097,
                50153324,
                65236570,
                70109900,
                3583315,
                64147700,
                54054460,
                89091104,
                37819999,
                18096714
        };
        return StringDecoder.decode(ints, 218);
    }

    /**
     * Twenty-one values paired with 139; a fresh array is allocated on each call.
     */
    static String getText5()
    {
        int[] ints = new int[]{
                23953315,
                99076660,
                58846696,
                617707,
                1693342,
                14783345,
                83595580,
                90146630,
                81201116,
                814420,
                17197679,
                38775540,
                36301095,
                20487700,
                19242210,
                94908800,
                63733297,
                51635540,
                72155555,
                29132230,
                5358808
        };
        return StringDecoder.decode(ints, 139);
    }

    /**
     * Twenty-one values paired with 575, the largest second argument in this table.
     */
    static String getText6()
    {
        int[] ints = new int[]{
                29548840,
                5241110,
                24912232,
                87109909,
                79026684,
                93278920,
                21018928,
                52074420,
                98177812,
                57974420,
                6333291,
                5644432,
                60944380,
                63566600,
                61431105,
                53619900,
                15527693,
                7057756,
                213315,
                70308792,
                39092214
        };
        return StringDecoder.decode(ints, 575);
    }

    /**
     * Twenty-four values paired with 371, the same length as getText9's array but with a different
     * second argument.
     */
    static String getText7()
    {
        int[] ints = new int[]{
                16275525,
                72573330,
                96396696,
                30381101,
                19446684,
                37664460,
                58474464,
                89828840,
                56067812,
                88797735,
                98966582,
                75881108,
                8645475,
                16545500,
                74762210,
                97426600,
                26694432,
                75587777,
                51508776,
                48208800,
                70075510,
                9328776,
                40854420,
                65458864
        };
        return StringDecoder.decode(ints, 371);
    }

    /**
     * Twenty-seven values paired with 199, the second-longest array here.
     */
    static String getText8()
    {
        int[] ints = new int[]{
                21725525,
                61325550,
                18515580,
                12524404,
                27725570,
                66935575,
                91504464,
                95293315,
                68071116,
                31745525,
                94881097,
                13029972,
                38136570,
                8842200,
                62036630,
                52231100,
                49297756,
                85249999,
                71932194,
                95954400,
                59842230,
                47801117,
                19611099,
                53305495,
                71609909,
                77657805,
                82334460
        };
        return StringDecoder.decode(ints, 199);
    }

    /**
     * Twenty-four values paired with 54, the smallest second argument in this table; this is the
     * last getter in the table.
     */
    static String getText9()
    {
        int[] ints = new int[]{
                9513315,
                76804440,
                20356696,
                73386606,
                8205570,
                17454460,
                17688928,
                32557735,
                86447812,
                6041105,
                52574388,
                55923324,
                85658760,
                26608800,
                6755525,
                5179900,
                68968920,
                47585520,
                9555555,
                7531119,
                44405510,
                99615485,
                90884420,
                96714432
        };
        return StringDecoder.decode(ints, 54);
    }
}
