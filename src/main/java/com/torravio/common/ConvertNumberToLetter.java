/*
 * Spells a whole number in upper-case words, in Spanish or English, chosen on each call by the
 * letter.properties key localNumberToLetter. toLetras handles zero itself and hands any other
 * value to castellano or english. Both split off millions and then thousands, recursing on the
 * quotient and on the remainder. Below one thousand they look the words up in the tables. join
 * glues the parts and drops a part that came back empty, and apocope shortens a trailing UNO
 * before MIL and MILLONES.
 */
package com.torravio.common;

import com.torravio.common.properties.LetterProperties;

/**
 * Valor en letras, en mayusculas: en castellano cuando localNumberToLetter es ES, en ingles si no
 */
public class ConvertNumberToLetter {

    /**
     * Spanish writes every value up to 29 as one word, so this table covers 0 to 29 directly;
     * index 0 is empty so that a zero remainder adds nothing.
     */
    private static final String[] UNIDADES = { "", "UNO", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE",
            "OCHO", "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISEIS", "DIECISIETE",
            "DIECIOCHO", "DIECINUEVE", "VEINTE", "VEINTIUNO", "VEINTIDOS", "VEINTITRES", "VEINTICUATRO",
            "VEINTICINCO", "VEINTISEIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE" };

    /**
     * The first three slots are empty because values below 30 come from UNIDADES.
     */
    private static final String[] DECENAS = { "", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA",
            "SETENTA", "OCHENTA", "NOVENTA" };

    /**
     * Index 1 is CIENTO; exactly 100 is caught before this table is used and becomes CIEN.
     */
    private static final String[] CENTENAS = { "", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS",
            "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS" };

    private static final String[] ONES = { "", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT",
            "NINE", "TEN", "ELEVEN", "TWELVE", "THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN", "SEVENTEEN",
            "EIGHTEEN", "NINETEEN" };

    private static final String[] TENS = { "", "", "TWENTY", "THIRTY", "FORTY", "FIFTY", "SIXTY", "SEVENTY",
            "EIGHTY", "NINETY" };

    public String toLetras(long pNumber) {
        // Any value other than ES, including a missing key, selects English.
        boolean spanish = "ES".equals(LetterProperties.getConfig().getString("localNumberToLetter"));
        // Zero is answered here because the helpers return an empty string for zero, which join
        // needs in order to drop zero remainders.
        if (pNumber == 0) {
            return spanish ? "CERO" : "ZERO";
        }
        return spanish ? this.castellano(pNumber) : this.english(pNumber);
    }

    private String castellano(long pNumber) {
        if (pNumber >= 1000000) {
            long millones = pNumber / 1000000;
            // 21000000 gives millones 21, castellano(21) is VEINTIUNO, apocope makes it VEINTIUN,
            // and the result is VEINTIUN MILLONES; a remainder of 0 adds nothing.
            String prefix = millones == 1 ? "UN MILLON" : apocope(this.castellano(millones)) + " MILLONES";
            return join(prefix, this.castellano(pNumber % 1000000));
        }
        if (pNumber >= 1000) {
            long miles = pNumber / 1000;
            // 31000 becomes TREINTA Y UN MIL, and 1001 becomes MIL UNO.
            String prefix = miles == 1 ? "MIL" : apocope(this.castellano(miles)) + " MIL";
            return join(prefix, this.castellano(pNumber % 1000));
        }
        // The value is below 1000 here, so the cast to int cannot overflow.
        int number = (int) pNumber;
        if (number == 100) {
            return "CIEN";
        }
        // 150 becomes CIENTO plus castellano(50), giving CIENTO CINCUENTA.
        if (number > 100) {
            return join(CENTENAS[number / 100], this.castellano(number % 100));
        }
        if (number < 30) {
            return UNIDADES[number];
        }
        // 45 becomes CUARENTA Y CINCO, and 40 becomes CUARENTA.
        return number % 10 == 0 ? DECENAS[number / 10] : DECENAS[number / 10] + " Y " + UNIDADES[number % 10];
    }

    private String english(long pNumber) {
        if (pNumber >= 1000000) {
            // 2500000 becomes TWO MILLION followed by english(500000), which is FIVE HUNDRED
            // THOUSAND; english(0) returns ONES[0], which is empty.
            return join(this.english(pNumber / 1000000) + " MILLION", this.english(pNumber % 1000000));
        }
        if (pNumber >= 1000) {
            return join(this.english(pNumber / 1000) + " THOUSAND", this.english(pNumber % 1000));
        }
        int number = (int) pNumber;
        if (number >= 100) {
            return join(ONES[number / 100] + " HUNDRED", this.english(number % 100));
        }
        if (number < 20) {
            return ONES[number];
        }
        // 42 becomes FORTY-TWO.
        return number % 10 == 0 ? TENS[number / 10] : TENS[number / 10] + "-" + ONES[number % 10];
    }

    /**
     * Before MIL and MILLONES, UNO is shortened to UN: VEINTIUN MIL, TREINTA Y UN MILLONES.
     */
    private static String apocope(String pWords) {
        return pWords.endsWith("UNO") ? pWords.substring(0, pWords.length() - 1) : pWords;
    }

    private static String join(String pHead, String pTail) {
        // An empty tail means the lower part was zero, so no trailing space is added.
        return pTail.isEmpty() ? pHead : pHead + " " + pTail;
    }
}
