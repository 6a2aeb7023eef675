/*
 * Walks the stub's catalogue through DataClient without logging in: brands lead to models, models
 * to vehicles, and one vehicle is read back by id. The city list mixes provinces and cities, and
 * the contents, paged infos, settings and version check are read. The assertions lean on the
 * stub's seed data, such as more than one full page of infos.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltetec.domain.Brand;
import com.meltetec.domain.City;
import com.meltetec.domain.Content;
import com.meltetec.domain.Info;
import com.meltetec.domain.Models;
import com.meltetec.domain.Vehicle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer's catalogue and content jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataCatalogueTest {
	/**
	 * The shared DataClient; none of these calls need a session.
	 */
	private final DataClient dc = DataClient.getInstance();

	@Test
	public void catalogueLeadsFromBrandToVehicle() {
		List<Brand> brands = dc.getBrands();
		assertFalse(brands.isEmpty());
		assertNotNull(brands.get(0).getLetter());
		// Each step feeds the first id of one list into the next call, and each vehicle carries
		// back the model id it was fetched by.
		List<Models> models = dc.getModelsByBrand(brands.get(0).getId());
		assertFalse(models.isEmpty());
		List<Vehicle> vehicles = dc.getVehiclesByModels(models.get(0).getId());
		Vehicle v = vehicles.get(0);
		assertEquals(models.get(0).getId(), v.getModelsId());
		// Colors come as one comma-separated string holding at least two entries.
		assertTrue(v.getColors().contains(","));
		assertTrue(v.getPrice() > 0);
		Vehicle one = dc.getVehicle(v.getId());
		assertEquals(v.getName(), one.getName());
		assertEquals(v.getColors2(), one.getColors2());
		// An id absent from the seed yields null instead of an exception.
		assertNull(dc.getVehicle(999999));
	}

	@Test
	public void citiesComeAsProvincesWithTheirCities() {
		List<City> cities = dc.getCities();
		// Level 1 entries are provinces and level 2 entries cities; the first province is picked,
		// and some city must name the same province.
		City province = null;
		for (City c : cities)
			if (c.getLevel() == 1 && province == null)
				province = c;
		boolean hasCity = false;
		for (City c : cities)
			hasCity |= c.getLevel() == 2 && c.getProvince().equals(province.getProvince());
		assertTrue(hasCity);
	}

	@Test
	public void contentsInfosSettingsAndVersion() throws Exception {
		List<Content> banner = dc.getContents();
		assertFalse(banner.isEmpty());
		assertEquals(banner.get(0).getTitle(), dc.getContent(banner.get(0).getId()).getTitle());
		assertNotNull(dc.getContent(101));

		// Pages hold 20 infos: page 1 is full, page 2 is not empty and starts with a different id,
		// so paging moves forward.
		List<Info> page1 = dc.getInfos(0, 1);
		assertEquals(20, page1.size());
		List<Info> page2 = dc.getInfos(0, 2);
		assertFalse(page2.isEmpty());
		assertFalse(page1.get(0).getId() == page2.get(0).getId());
		assertEquals(page1.get(0).getTitle(), dc.getInfo(page1.get(0).getId()).getTitle());

		// getSettings returns a JSON string whose two view amounts are strings that must parse as
		// numbers; parseDouble throws and fails the test otherwise.
		JSONObject settings = new JSONObject(dc.getSettings());
		Double.parseDouble(settings.getString("sell_contact_view_amount"));
		Double.parseDouble(settings.getString("buy_offer_view_amount"));

		// the seed's newest version is the app's own
		assertNull(dc.checkVersion());
	}
}
