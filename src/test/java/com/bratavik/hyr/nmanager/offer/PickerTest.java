/*
 * Tests the pickers used when posting: the address search screens, the province-and-city picker
 * and the truck type-and-length picker. Each screen is driven by clicking rows. Its answer is read
 * from the result intent it sets: city code and name, place name and coordinates, or type and
 * length ids. Address searches go to the test server within the city chosen through
 * SelectAddressActivity. Picked cities and places are saved to the user database, where later
 * screens list them. Picker data comes from syncDictionaries.
 */
package com.bratavik.hyr.nmanager.offer;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.common.entity.TypeModel;
import com.bratavik.hyr.nmanager.offer.activity.AddressActivity;
import com.bratavik.hyr.nmanager.offer.activity.AddressPoiActivity;
import com.bratavik.hyr.nmanager.offer.activity.SelectAddressActivity;
import com.bratavik.hyr.nmanager.offer.activity.SelectTypeActivity;
import com.bratavik.hyr.nmanager.offer.entity.OftenAddr;
import com.bratavik.hyr.nmanager.offer.entity.UsedCity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PickerTest extends ServerTestBase {

    /**
     * City id 289 is what the returned citycode and the saved used city are checked against.
     */
    private static City shanghai() {
        City c = new City();
        c.setId("289");
        c.setPid("31");
        c.setName("上海市");
        c.setType("2");
        c.setXnum(1);
        return c;
    }

    /** Feeds the city picker's reply to the screen, as if the city row was tapped. */
    private static void chooseCity(Activity a, City city) {
        // The city row starts SelectAddressActivity for a result; receiveResult then hands back
        // the city as if that picker had returned RESULT_OK.
        a.findViewById(R.id.ll_loc_select).performClick();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectAddressActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("city", city));
        waitFor(() -> true);
    }

    private static String row(ListView list, int position) {
        // Builds the row through the adapter, not the list's children, so it works before any
        // layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.tv_title)).getText().toString();
    }

    private static TextView sub(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv);
    }

    private static Intent tap(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // The position doubles as the row id; the result is whatever the screen set, or null if it
        // set none.
        list.performItemClick(null, position, position);
        return shadowOf(a).getResultIntent();
    }

    private static Intent address(int type) {
        return new Intent(HyrApplication.hyrApp, AddressPoiActivity.class).putExtra("type", type);
    }

    @Test
    public void addressPoiSearchesTheChosenCityAndRemembersThePlace() throws Exception {
        loginOwner();
        // A saved place with a very old update time, listed again after a new place is picked.
        OftenAddr old = new OftenAddr();
        old.setId("old");
        old.setTitle("旧仓库");
        old.setUpdatetime("2000-01-01 00:00:00");
        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(old);
        AddressPoiActivity a = start(AddressPoiActivity.class, address(0));
        ListView list = a.findViewById(R.id.lv_poi);
        EditText search = a.findViewById(R.id.et_search);

        search.setText("南站");
        waitFor(() -> true);
        // With no city chosen the search is refused by toast and the list keeps its one row.
        assertEquals("请先选择目标城市", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        chooseCity(a, shanghai());
        assertEquals("上海市", ((TextView) a.findViewById(R.id.tv_city)).getText().toString());
        // Once a city is chosen, the text already in the box is searched in that city.
        waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("上海南站"));
        search.setText("火车站");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("上海火车站", row(list, 0));
        assertEquals("上海虹桥火车站", row(list, 1));

        // Search results return no baiduCode, and picking one stores its city as a used city under
        // id 289.
        Intent got = tap(a, R.id.lv_poi, 1);
        assertEquals("289", got.getStringExtra("citycode"));
        assertEquals("上海市", got.getStringExtra("cityname"));
        assertEquals("上海虹桥火车站", got.getStringExtra("areaname"));
        assertEquals(31.1945, got.getDoubleExtra("arealat", 0), 1e-9);
        assertEquals(121.3208, got.getDoubleExtra("arealng", 0), 1e-9);
        assertFalse(got.hasExtra("baiduCode"));
        assertEquals("上海市", DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findById(UsedCity.class, "289").getName());

        // A new screen lists the place just picked ahead of the older saved one.
        ListView again = start(AddressPoiActivity.class, address(1)).findViewById(R.id.lv_poi);
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("上海虹桥火车站", row(again, 0));
        assertEquals("旧仓库", row(again, 1));
    }

    private static BDLocation fix(String city) {
        BDLocation loc = new BDLocation();
        loc.setLatitude(31.2304);
        loc.setLongitude(121.4737);
        loc.setLocType(BDLocation.TypeNetWorkLocation);
        loc.setProvince("上海市");
        loc.setCity(city);
        loc.setAddrStr("上海市黄浦区人民大道");
        loc.setCityCode("289");
        return loc;
    }

    @Test
    public void currentPlaceIsReturnedOnlyWhenTheLocationIsComplete() throws Exception {
        HyrApplication.hyrApp.setCurrLocation(fix(null));
        AddressPoiActivity a = start(AddressPoiActivity.class, address(0));
        // A second screen is opened and destroyed at once; its text later shows whether a
        // destroyed screen keeps polling.
        ActivityController<AddressPoiActivity> left = Robolectric.buildActivity(AddressPoiActivity.class, address(0)).setup();
        left.pause().stop().destroy();
        // With no city in the fix, the current-place row returns nothing and the screen stays
        // open.
        a.findViewById(R.id.ll_address_curr).performClick();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());

        HyrApplication.hyrApp.setCurrLocation(fix("上海市"));
        // The open screen picks up the complete fix on its own and shows the address.
        AddressPoiActivity waiting = a;
        waitFor(() -> "上海市黄浦区人民大道".equals(text(waiting, R.id.tv_curr_address)));
        // Sleeping then idling gives any leftover poll from the destroyed screen time to run
        // before its text is checked.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals("正在努力获取当前位置信息...", text(left.get(), R.id.tv_curr_address)); // no poll after leaving
        a.findViewById(R.id.ll_address_curr).performClick();
        // Picking the current place marks the result with baiduCode 1, which search results never
        // carry.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("baiduCode", 0)); // the place found later

        a = start(AddressPoiActivity.class, address(0));
        a.findViewById(R.id.ll_address_curr).performClick();
        Intent got = shadowOf(a).getResultIntent();
        assertEquals(1, got.getIntExtra("baiduCode", 0));
        assertEquals("289", got.getStringExtra("citycode"));
        assertEquals("上海市", got.getStringExtra("cityname"));
        assertEquals("上海市黄浦区人民大道", got.getStringExtra("areaname"));
        assertEquals(31.2304, got.getDoubleExtra("arealat", 0), 1e-9);
        assertEquals(121.4737, got.getDoubleExtra("arealng", 0), 1e-9);
    }

    @Test
    public void selectAddressListsCitiesOfTheTappedProvince() {
        syncDictionaries();
        SelectAddressActivity a = start(SelectAddressActivity.class, null);
        ListView provinces = a.findViewById(R.id.listView);
        ListView cities = a.findViewById(R.id.subListView);
        // Row 0 of the province list is the used-cities entry; synced provinces follow from row 1.
        assertEquals("常用城市", sub(provinces, 0).getText().toString());
        assertEquals("浙江", sub(provinces, 3).getText().toString());

        provinces.performItemClick(null, 3, 3);
        assertEquals(2, cities.getAdapter().getCount());
        assertEquals("杭州市", sub(cities, 0).getText().toString());
        assertEquals("宁波市", sub(cities, 1).getText().toString());
        // The city comes back as a Parcelable City, here the second city of the tapped province,
        // with id 180.
        City city = tap(a, R.id.subListView, 1).getParcelableExtra("city");
        assertEquals("180", city.getId());
        assertEquals("宁波市", city.getName());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void usedCityComesFromTheFirstProvinceRow() throws Exception {
        syncDictionaries();
        loginOwner();
        UsedCity used = new UsedCity();
        used.setId("340");
        used.setName("深圳市");
        used.setType("2");
        used.setTime("2026-12-01 08:00:00");
        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(used);
        SelectAddressActivity a = start(SelectAddressActivity.class, null);
        ListView provinces = a.findViewById(R.id.listView);
        ListView cities = a.findViewById(R.id.subListView);
        // Row 0 is selected when the screen opens, so the saved used city already fills the city
        // list.
        assertEquals("深圳市", sub(cities, 0).getText().toString());

        provinces.performItemClick(null, 1, 1);
        assertEquals("北京市", sub(cities, 0).getText().toString());
        provinces.performItemClick(null, 0, 0);
        assertEquals(1, cities.getAdapter().getCount());
        City city = tap(a, R.id.subListView, 0).getParcelableExtra("city");
        assertEquals("340", city.getId());
        assertEquals("深圳市", city.getName());
    }

    @Test
    public void selectTypeReturnsTypeAndLength() {
        syncDictionaries();
        SelectTypeActivity a = start(SelectTypeActivity.class, null);
        ListView types = a.findViewById(R.id.listView);
        ListView lengths = a.findViewById(R.id.subListView);
        types.performItemClick(null, 4, 4);
        // The returned value drops the unit shown in the list: the 2.7 米 row returns 2.7 with
        // length id 12.
        assertEquals(3, lengths.getAdapter().getCount());
        assertEquals("1.8 米", sub(lengths, 0).getText().toString());
        assertEquals("2.7 米", sub(lengths, 1).getText().toString());

        Intent got = tap(a, R.id.subListView, 1);
        assertEquals("5", got.getStringExtra("typeId"));
        assertEquals("面包车", got.getStringExtra("typeValue"));
        assertEquals("12", got.getStringExtra("lengthId"));
        assertEquals("2.7", got.getStringExtra("lengthValue"));
    }

    @Test
    public void typeLengthsFollowNodeidsWithRepeatsAndOtherHasNoUnit() throws Exception {
        syncDictionaries();
        TypeModel t = new TypeModel();
        t.setId("9");
        t.setValue("自卸");
        // The node ids repeat and are out of order, to show the lengths follow the list as given.
        t.setNodeids("19,17,11,17");
        t.setXnum(9);
        DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).saveOrUpdate(t);
        SelectTypeActivity a = start(SelectTypeActivity.class, null);
        ListView types = a.findViewById(R.id.listView);
        ListView lengths = a.findViewById(R.id.subListView);
        types.performItemClick(null, 5, 5);
        assertEquals(4, lengths.getAdapter().getCount());
        // Each id maps to one row in order: 19 to 其他 with no unit, 17 to 7.6 米, 11 to 1.8 米, then
        // 17 again.
        assertEquals("其他", sub(lengths, 0).getText().toString());
        assertEquals("7.6 米", sub(lengths, 1).getText().toString());
        assertEquals("1.8 米", sub(lengths, 2).getText().toString());
        assertEquals("7.6 米", sub(lengths, 3).getText().toString());
        // The repeated id returns its own id from the last row.
        assertEquals("17", tap(a, R.id.subListView, 3).getStringExtra("lengthId"));
    }

    @Test
    public void addressActivitySearchesBaiduInTheChosenCity() {
        // The city is chosen before typing, so the search runs in that city.
        AddressActivity a = start(AddressActivity.class, new Intent().putExtra("type", 1));
        chooseCity(a, shanghai());
        ((EditText) a.findViewById(R.id.et_search)).setText("南站");
        ListView list = a.findViewById(R.id.lv_poi);
        waitFor(() -> list.getAdapter().getCount() == 1);

        Intent got = tap(a, R.id.lv_poi, 0);
        assertNotNull(got);
        assertEquals("289", got.getStringExtra("citycode"));
        assertEquals("上海市", got.getStringExtra("cityname"));
        // This screen returns the result's street address as the place name.
        assertEquals("徐汇区沪闵路9001号", got.getStringExtra("areaname"));
        assertEquals(31.1546, got.getDoubleExtra("arealat", 0), 1e-9);
        assertEquals(121.4298, got.getDoubleExtra("arealng", 0), 1e-9);
    }
}
