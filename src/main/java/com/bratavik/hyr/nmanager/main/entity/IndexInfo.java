/*
 * Plain holder for a set of counters, each kept as a String exactly as set, with a getter and
 * setter pair per field and no parsing or validation. Each field is null until its setter is
 * called.
 */
package com.bratavik.hyr.nmanager.main.entity;

public class IndexInfo {

	private String totalTruck;

	private String totalGoods;

	private String totalDoing;

	private String totalFinished;

	private String totalDealGoods;

	/**
	 * The snake_case fields keep their underscores in the accessor names, for example
	 * getCoins_total and setCoins_total.
	 */
	private String coins_total;

	private String appraise_good_total;

	private String appraise_total;

	private String complaint_total;

	private String published_goods_count;

	private String snatched_goods_count;

	public String getSnatched_goods_count() {
		return snatched_goods_count;
	}

	public void setSnatched_goods_count(String snatched_goods_count) {
		this.snatched_goods_count = snatched_goods_count;
	}

	public String getPublished_goods_count() {
		return published_goods_count;
	}

	public void setPublished_goods_count(String published_goods_count) {
		this.published_goods_count = published_goods_count;
	}

	public String getComplaint_total() {
		return complaint_total;
	}

	public void setComplaint_total(String complaint_total) {
		this.complaint_total = complaint_total;
	}

	public String getAppraise_total() {
		return appraise_total;
	}

	public void setAppraise_total(String appraise_total) {
		this.appraise_total = appraise_total;
	}

	public String getAppraise_good_total() {
		return appraise_good_total;
	}

	public void setAppraise_good_total(String appraise_good_total) {
		this.appraise_good_total = appraise_good_total;
	}

	public String getCoins_total() {
		return coins_total;
	}

	public void setCoins_total(String coins_total) {
		this.coins_total = coins_total;
	}

	public String getTotalFinished() {
		return totalFinished;
	}

	public void setTotalFinished(String totalFinished) {
		this.totalFinished = totalFinished;
	}

	public String getTotalDoing() {
		return totalDoing;
	}

	public void setTotalDoing(String totalDoing) {
		this.totalDoing = totalDoing;
	}

	public String getTotalGoods() {
		return totalGoods;
	}

	public void setTotalGoods(String totalGoods) {
		this.totalGoods = totalGoods;
	}

	public String getTotalTruck() {
		return totalTruck;
	}

	public void setTotalTruck(String totalTruck) {
		this.totalTruck = totalTruck;
	}

	public String getTotalDealGoods() {
		return totalDealGoods;
	}

	public void setTotalDealGoods(String totalDealGoods) {
		this.totalDealGoods = totalDealGoods;
	}

	public String getMyCityTrucks() {
		return myCityTrucks;
	}

	public void setMyCityTrucks(String myCityTrucks) {
		this.myCityTrucks = myCityTrucks;
	}

	/**
	 * Declared after its accessors, which Java allows. It behaves like the other fields and is
	 * null until setMyCityTrucks is called.
	 */
	private String myCityTrucks;
}
