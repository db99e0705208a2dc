/*
 * Checks that NumberUtils.toMalay spells amounts in upper-case Malay words. Cents follow after
 * "DAN SEN", and every result ends with "SAHAJA".
 */
package my.com.calvono.rebana.helper;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumberUtilsTest {

    @Test
    void amountsInMalayWords() {
        assertThat(NumberUtils.toMalay(new BigDecimal("1234.05")))
                .isEqualTo("SATU RIBU DUA RATUS TIGA PULUH EMPAT DAN SEN LIMA SAHAJA");
        assertThat(NumberUtils.toMalay(new BigDecimal("2011315.10")))
                .isEqualTo("DUA JUTA SEBELAS RIBU TIGA RATUS LIMA BELAS DAN SEN SEPULUH SAHAJA");
        assertThat(NumberUtils.toMalay(new BigDecimal("1000000"))).isEqualTo("SATU JUTA SAHAJA");
        // A zero ringgit part is still spelled out before the cents.
        assertThat(NumberUtils.toMalay(new BigDecimal("0.50"))).isEqualTo("KOSONG DAN SEN LIMA PULUH SAHAJA");
        // Zero and null give the same text, with no cents part.
        assertThat(NumberUtils.toMalay(BigDecimal.ZERO)).isEqualTo("KOSONG SAHAJA");
        assertThat(NumberUtils.toMalay(null)).isEqualTo("KOSONG SAHAJA");
    }
}
