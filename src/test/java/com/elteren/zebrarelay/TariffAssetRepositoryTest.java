package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.elteren.zebrarelay.tariffs.Shipment;
import com.elteren.zebrarelay.tariffs.TariffCalculator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TariffAssetRepositoryTest {
    @Test
    public void shippedCatalogGivesAnActiveTariffThatPricesAShipment() {
        TariffAssetRepository catalog = TariffAssetRepository.load(RuntimeEnvironment.getApplication());
        assertEquals("Tarifa general · 2026.1 · copia local", catalog.status);
        assertNull(catalog.testTable);
        Shipment shipment = new Shipment("Provincial", Collections.singletonList(
                new Shipment.Piece(Shipment.decimal("3"), null, null, null, 1)), false, false, null, null, Collections.emptySet());
        TariffCalculator.Result result = new TariffCalculator().calculate(catalog.active, shipment, LocalDate.of(2026, 12, 24));
        assertTrue(result.reason, result.available());
        assertEquals(new BigDecimal("6.50"), result.base);
        assertEquals(new BigDecimal("1.37"), result.vat);
    }

    @Test
    public void outOfDateTariffIsUnavailable() {
        TariffAssetRepository catalog = TariffAssetRepository.load(RuntimeEnvironment.getApplication());
        Shipment shipment = new Shipment("Provincial", Collections.singletonList(
                new Shipment.Piece(Shipment.decimal("3"), null, null, null, 1)), false, false, null, null, Collections.emptySet());
        assertEquals("Tarifario fuera de vigencia o vigencia sin confirmar",
                new TariffCalculator().calculate(catalog.active, shipment, LocalDate.of(2025, 12, 31)).reason);
    }
}
