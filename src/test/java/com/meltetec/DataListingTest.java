/*
 * Drives sell listings and buy requests through DataClient. A verified user publishes a sell
 * listing, finds it through brand, models and city filters, pages through the seed's listings and
 * changes the price. A seed dealer then publishes a buy request, and a second verified user offers
 * on it and settles a lottery. The dealer pays the contact fee to reveal the offerer. Fixtures
 * calls log the new user in over the dealer's session, so the dealer's token is saved and restored
 * with signIn.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;
import com.meltetec.domain.Lottery;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer's sell listing, buy request, offer and lottery jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataListingTest {
	/**
	 * The shared DataClient; its session switches as users log in.
	 */
	private final DataClient dc = DataClient.getInstance();

	/**
	 * Only brand, models, vehicle and name come from the vehicle; the colors, an offer of type 1
	 * for 2000, city 201 and 7 valid days are fixed.
	 */
	private SellInfo sellOf(Vehicle v) {
		SellInfo si = new SellInfo();
		si.setBrandId(v.getBrandId());
		si.setModelsId(v.getModelsId());
		si.setVehicleId(v.getId());
		si.setVehicleName(v.getName());
		si.setColors("白色");
		si.setColors2("黑色");
		si.setOfferType(1);
		si.setOfferNum(2000);
		si.setCities("201");
		si.setCityNames("上海");
		si.setValidDays(7);
		return si;
	}

	@Test
	public void sellListingsArePublishedFilteredPagedAndUpdated() {
		Fixtures.newVerifiedUser("3");
		// The user id is read after login so the new listing can be told apart from the seed's.
		int userId = MyApplication.getCurrent().getUserId();
		Vehicle v = dc.getVehiclesByModels(dc.getModelsByBrand(3).get(0).getId()).get(0);
		List<SellInfo> list = new ArrayList<SellInfo>();
		list.add(sellOf(v));
		// publishSellInfo takes a list; one listing is sent and the answer is 0.
		assertEquals(0, dc.publishSellInfo(list));

		SellCondition cond = new SellCondition();
		cond.setBrandId(3);
		cond.setModels("" + v.getModelsId());
		cond.setCities("201");
		cond.setPage(1);
		SellInfo mine = null;
		// Keeps the last listing owned by this user; if none is found, mine stays null and the
		// next line throws.
		for (SellInfo si : dc.getSellInfos(cond))
			if (si.getUserId() == userId)
				mine = si;
		assertEquals(v.getName(), mine.getVehicleName());
		// The listing was published for city 201 only, so filtering on 101 must leave it out.
		cond.setCities("101");
		for (SellInfo si : dc.getSellInfos(cond))
			assertFalse(si.getUserId() == userId);

		SellCondition audi = new SellCondition();
		audi.setBrandId(1);
		audi.setPage(1);
		// Brand 1 has more than 20 seed listings: page 1 is full and page 2 is not empty, and the
		// call without a condition also returns listings.
		assertEquals(20, dc.getSellInfos(audi).size());
		audi.setPage(2);
		assertFalse(dc.getSellInfos(audi).isEmpty());
		assertFalse(dc.getSellInfos().isEmpty());

		// The listing read from the filter is sent back with a new price; filtering by owner puts
		// it first, and the price compares as a double.
		mine.setOfferNum(3000);
		assertEquals(0, dc.updateSellInfo(mine));
		SellCondition own = new SellCondition();
		own.setUserId(userId);
		own.setPage(1);
		assertEquals(3000, dc.getSellInfos(own).get(0).getOfferNum(), 0.001);
	}

	@Test
	public void buyRequestIsPublishedOfferedOnAndItsContactsPaidFor() {
		// the requester: a seed dealer with a balance
		assertEquals(0, dc.login(Fixtures.DEALER, Fixtures.PASSWD));
		Vehicle v = dc.getVehiclesByModels(dc.getModelsByBrand(2).get(0).getId()).get(0);
		// publishBuy uses the same first vehicle of brand 2 as the line above, so the names match
		// later; its answer holds Result and BuyId.
		Map<String, Integer> published = Fixtures.publishBuy();
		assertEquals(0, published.get("Result").intValue());
		int buyId = published.get("BuyId");
		// Saved because newVerifiedUser below logs someone else in.
		String dealerToken = MyApplication.getCurrent().getToken();

		BuyCondition cond = new BuyCondition();
		cond.setBrandId(v.getBrandId());
		cond.setPage(1);
		// The new request must head the list filtered by its brand.
		assertEquals(buyId, dc.getBuyInfos(cond).get(0).getId());
		BuyInfo bi = dc.getBuyInfo(buyId);
		assertEquals(v.getName(), bi.getVehicleName());
		bi.setColors("黑色");
		assertEquals(0, dc.updateBuyInfo(bi));
		assertEquals("黑色", dc.getBuyInfo(buyId).getColors());

		// a verified dealer offers, and wins a lottery chance with it
		Fixtures.newVerifiedUser("2");
		BuyOffer offer = new BuyOffer();
		offer.setBuyId(buyId);
		offer.setOfferType(1);
		offer.setOfferNum(1000);
		offer.setValidDate("2030-01-01 00:00:00");
		assertEquals(0, dc.submitBuyOffer(offer).intValue());
		// A lottery for the offer is keyed by "offer" and the buy id, and its degree lies within 1
		// to 359.
		Lottery lottery = dc.getLottery("offer", "" + buyId);
		assertTrue(lottery.getDegree() >= 1 && lottery.getDegree() <= 359);
		lottery.setResult(3);
		// Setting a result is accepted once; the same update again answers nonzero.
		assertEquals(0, dc.updateLottery(lottery).intValue());
		assertTrue(dc.updateLottery(lottery) != 0);

		// the requester sees the offer, its contact only after paying the fee
		MyApplication.getCurrent().signIn(dealerToken, 1, "张伟", 1, Fixtures.DEALER);
		BuyOffer got = dc.getBuyOffers(buyId).get(0);
		// Before payment the offer hides the mobile and getUserByOffer gives null.
		assertNull(got.getUserMobile());
		assertNull(dc.getUserByOffer(got.getId()));
		// A balance order (mode 1) of 5 on the "buy" business with the buy id as bizData, paid
		// with the seed dealer's pay password; afterwards the request is marked paid and the
		// contact shows.
		PayOrder po = new PayOrder();
		po.setBusiness("buy");
		po.setBizData("" + buyId);
		po.setSummary("查看报价联系方式");
		po.setPayMode(1);
		po.setAmount(5);
		assertEquals(0, dc.submitPayOrder(po, bridelio.framework.utils.MD5Util.getMD5String("888888")).get("Result"));
		assertEquals(1, dc.getBuyInfo(buyId).getPaid());
		assertNotNull(dc.getBuyOffers(buyId).get(0).getUserMobile());
		assertEquals("测试用户", dc.getUserByOffer(got.getId()).getRealname());
	}
}
