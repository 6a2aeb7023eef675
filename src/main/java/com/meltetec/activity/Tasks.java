/*
 * Each nested task runs one DataClient.getInstance() call on a background thread in doInBackground
 * and passes what it returns to its paired listener interface in onPostExecute, on the UI thread.
 * Callers build a task with a listener, which may be null, and call execute with the arguments the
 * task reads by position. Failures are reported as values rather than thrown. The user, sell list,
 * lottery, vehicle, buy info, buy list, pay order status and version tasks give null. The valid
 * code, submit pay order and check-in tasks give a fresh map whose "Result" is -1.
 */
package com.meltetec.activity;

import android.os.AsyncTask;

import com.meltetec.DataClient;
import com.meltetec.domain.BuyCondition;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.Lottery;
import com.meltetec.domain.PayOrder;
import com.meltetec.domain.SellCondition;
import com.meltetec.domain.SellInfo;
import com.meltetec.domain.User;
import com.meltetec.domain.Vehicle;
import com.meltetec.domain.VersionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tasks {
	/**
	 * Reads only params[0] as the user id. Calling execute() with no arguments fails inside the
	 * try block, so the listener then receives null.
	 */
	public static class GetUserInfoTask extends AsyncTask<Integer, Integer, User>{
		private OnGetUserInfoListener listener;
		public GetUserInfoTask(OnGetUserInfoListener listener){
			this.listener = listener;
		}
		@Override
		protected User doInBackground(Integer... params) {
			// null on failure
			User user = null;
			try{
				user = DataClient.getInstance().getUserInfo(params[0]);
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			return user;
		}
		@Override
		protected void onPostExecute(User result) {
			// With no listener the result is simply dropped. The same rule holds for every task in
			// this class.
			if(listener!=null){
				listener.onGetUserInfoComplete(result);
			}
		}
	}
	public interface OnGetUserInfoListener{
		public void onGetUserInfoComplete(User user);
	}
	
	/**
	 * Expects two strings: params[0] is passed first and params[1] second to getValidCode.
	 */
	public static class GetValidCodeTask extends AsyncTask<String, Integer, Map<String,Object>>{
		private OnGetValidCodeListener listener;
		public GetValidCodeTask(OnGetValidCodeListener listener){
			this.listener = listener;
		}
		@Override
		protected Map<String,Object> doInBackground(String... params) {
			Map<String,Object> ret = null;
			try{
				// args: mobile, kind. On failure "Result" is -1.
				ret = DataClient.getInstance().getValidCode(params[0], params[1]);
			}catch(Exception ex){
				// A new map is built here, so on failure the listener always gets a non-null map
				// whose "Result" key it can read.
				ret = new HashMap<String,Object>();
				ret.put("Result", -1);
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Map<String,Object> result) {
			if(listener!=null){
				listener.onGetValidCodeComplete(result);
			}
		}
	}
	public interface OnGetValidCodeListener{
		public void onGetValidCodeComplete(Map<String,Object> result);
	}
	
	/**
	 * Needs three strings in the order order number, trade number, trade status. They are read
	 * outside any try block, and the Integer from DataClient goes to the listener unchanged.
	 */
	public static class UpdatePayOrderStatusTask extends AsyncTask<String, Integer, Integer>{
		private OnUpdatePayOrderStatusListener listener;
		public UpdatePayOrderStatusTask(OnUpdatePayOrderStatusListener listener){
			this.listener = listener;
		}
		@Override
		protected Integer doInBackground(String... args) {
			// args: order number, trade number, trade status
			String orderNo = args[0];
			String tradeNo = args[1];
			String tradeStatus = args[2];
			Integer ret = DataClient.getInstance().updatePayOrderStatus(orderNo, tradeNo, tradeStatus);
			return ret;
		}
		@Override
		protected void onPostExecute(Integer ret) {
			if(listener!=null){
				listener.OnUpdatePayOrderComplete(ret);
			}
		}
	}
	public interface OnUpdatePayOrderStatusListener{
		public void OnUpdatePayOrderComplete(Integer ret);
	}
	
	/**
	 * Only args[0] is read and passed to getPayOrderStatus.
	 */
	public static class GetPayOrderStatusTask extends AsyncTask<String, Integer, Map<String,Object>>{
		private OnGetPayOrderStatusListener listener;
		public GetPayOrderStatusTask(OnGetPayOrderStatusListener listener){
			this.listener = listener;
		}
		@Override
		protected Map<String,Object> doInBackground(String... args) {
			Map<String,Object> item = null;
			try{
				// On failure the listener gets null.
				item = DataClient.getInstance().getPayOrderStatus(args[0]);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return item;
		}
		@Override
		protected void onPostExecute(Map<String,Object> item) {
			if(listener!=null){
				listener.OnGetPayOrderStatusComplete(item);
			}
		}
	}
	public interface OnGetPayOrderStatusListener{
		public void OnGetPayOrderStatusComplete(Map<String,Object> item);
	}
	
	/**
	 * Only the first PayOrder passed to execute is submitted.
	 */
	public static class SubmitPayOrderTask extends AsyncTask<PayOrder, Integer, Map<String,Object>>{
		private OnSubmitPayOrderListener listener;
		public SubmitPayOrderTask(OnSubmitPayOrderListener listener){
			this.listener = listener;
		}
		@Override
		protected Map<String,Object> doInBackground(PayOrder... args) {
			Map<String,Object> item = null;
			try{
				item = DataClient.getInstance().submitPayOrder(args[0]);
			}catch(Exception ex){
				ex.printStackTrace();
				// On failure "Result" is -1.
				item = new HashMap<String,Object>();
				item.put("Result", -1);
			}
			return item;
		}
		@Override
		protected void onPostExecute(Map<String,Object> item) {
			if(listener!=null){
				listener.OnSubmitComplete(item);
			}
		}
	}
	public interface OnSubmitPayOrderListener{
		public void OnSubmitComplete(Map<String,Object> item);
	}

	/**
	 * Takes one SellCondition, and getSellInfos receives it as given.
	 */
	public static class GetSellListTask extends AsyncTask<SellCondition, Integer, List<SellInfo>>{
		private OnGetSellInfoListener listener;
		public GetSellListTask(OnGetSellInfoListener listener){
			this.listener = listener;
		}
		@Override
		protected List<SellInfo> doInBackground(SellCondition... params) {
			List<SellInfo> list = null;
			try{
				list = DataClient.getInstance().getSellInfos(params[0]);
			}catch(Exception ex){
				ex.printStackTrace();
				// null on failure, an empty list for no matches
				list = null;
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<SellInfo> result) {
			if(listener!=null){
				listener.OnGetSellInfoComplete(result);
			}
		}
	}
	public interface OnGetSellInfoListener{
		public void OnGetSellInfoComplete(List<SellInfo> sellInfos);
	}
	
	/**
	 * Expects the kind at args[0] and the data at args[1]. A missing argument throws inside the
	 * try block, so it also ends as null.
	 */
	public static class GetLotteryTask extends AsyncTask<String, Integer, Lottery>{
		private OnGetLotteryListener listener;
		public GetLotteryTask(OnGetLotteryListener listener){
			this.listener = listener;
		}
		@Override
		protected Lottery doInBackground(String... args) {
			Lottery result;
			try{
				String kind = args[0];
				String data = args[1];
				result = DataClient.getInstance().getLottery(kind, data);
			}
			catch(Exception ex){
				ex.printStackTrace();
				// null on failure
				result = null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Lottery result) {
			if(listener!=null){
				listener.onGetLotteryComplete(result);
			}
		}
	}
	public interface OnGetLotteryListener{
		public void onGetLotteryComplete(Lottery lottery);
	}
	
	/**
	 * args[0] is unboxed to int inside the try block. A null id therefore throws there, and the
	 * listener gets null.
	 */
	public static class GetVehicleTask extends AsyncTask<Integer, Integer, Vehicle>{
		private OnGetVehicleListener listener;
		public GetVehicleTask(OnGetVehicleListener listener){
			this.listener = listener;
		}
		@Override
		protected Vehicle doInBackground(Integer... args) {
			Vehicle result;
			try{
				int id = args[0];
				result = DataClient.getInstance().getVehicle(id);
			}
			catch(Exception ex){
				ex.printStackTrace();
				result = null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Vehicle vehicle) {
			if(listener!=null){
				listener.onGetVehicleComplete(vehicle);
			}
		}
	}
	public interface OnGetVehicleListener{
		public void onGetVehicleComplete(Vehicle vehicle);
	}
	
	/**
	 * Unboxes args[0] to int the same way as the vehicle task, so a null id also ends as null.
	 */
	public static class GetBuyInfoTask extends AsyncTask<Integer, Integer, BuyInfo>{
		private OnGetInfoListener listener;
		public GetBuyInfoTask(OnGetInfoListener listener){
			this.listener = listener;
		}
		@Override
		protected BuyInfo doInBackground(Integer... args) {
			BuyInfo result;
			try{
				int id = args[0];
				result = DataClient.getInstance().getBuyInfo(id);
			}
			catch(Exception ex){
				ex.printStackTrace();
				// null on failure
				result = null;
			}
			return result;
		}
		@Override
		protected void onPostExecute(BuyInfo result) {
			if(listener!=null){
				listener.OnGetBuyInfoComplete(result);
			}
		}
	}
	/**
	 * OnGetBuyInfoListener has a method of the same name that takes a list instead. A class
	 * implementing both interfaces gets two overloads that differ only in the parameter type.
	 */
	public interface OnGetInfoListener{
		public void OnGetBuyInfoComplete(BuyInfo buyInfo);
	}
	
	/**
	 * Only params[0] is used as the filter for getBuyInfos.
	 */
	public static class GetBuyListTask extends AsyncTask<BuyCondition, Integer, List<BuyInfo>>{
		private OnGetBuyInfoListener listener;
		public GetBuyListTask(OnGetBuyInfoListener listener){
			this.listener = listener;
		}
		@Override
		protected List<BuyInfo> doInBackground(BuyCondition... params) {
			List<BuyInfo> list = null;
			try{
				BuyCondition cond = params[0];
				list = DataClient.getInstance().getBuyInfos(cond);
			}catch(Exception ex){
				ex.printStackTrace();
				// null on failure, an empty list for no matches
				list = null;
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<BuyInfo> result) {
			if(listener!=null){
				listener.OnGetBuyInfoComplete(result);
			}
		}
	}
	public interface OnGetBuyInfoListener{
		public void OnGetBuyInfoComplete(List<BuyInfo> buyInfos);
	}
	
	/**
	 * The Integer arguments are never read, so execute can be called with any value.
	 */
	public static class CheckinTask extends AsyncTask<Integer, Integer, Map<String,Object>>{
		private OnCheckinListener listener;
		public CheckinTask(OnCheckinListener listener){
			this.listener = listener;
		}
		@Override
		protected Map<String,Object> doInBackground(Integer... args) {
			Map<String,Object> map = null;
			try{
				map = DataClient.getInstance().userCheckin();
			}
			catch(Exception ex){
				ex.printStackTrace();
				map = new HashMap<String,Object>();
				// On failure "Result" is -1.
				map.put("Result", -1);
			}
			return map;
		}
		@Override
		protected void onPostExecute(Map<String,Object> result) {
			if(listener!=null){
				listener.onCheckinComplete(result);
			}
		}
	}
	public interface OnCheckinListener{
		public void onCheckinComplete(Map<String,Object> result);
	}
	
	/**
	 * The arguments are ignored. An exception leaves result at its initial null.
	 */
	public static class CheckVersionTask extends AsyncTask<Integer, Integer, VersionInfo>{
		private OnCheckVersionListener listener;
		public CheckVersionTask(OnCheckVersionListener listener){
			this.listener = listener;
		}
		@Override
		protected VersionInfo doInBackground(Integer... args) {
			VersionInfo result = null;
			try{
				// null: no newer version, or the check failed
				result = DataClient.getInstance().checkVersion();
			}
			catch(Exception ex){
				
			}
			return result;
		}
		@Override
		protected void onPostExecute(VersionInfo result) {
			if(listener!=null){
				listener.onCheckComplete(result);
			}
		}
	}
	public interface OnCheckVersionListener{
		public void onCheckComplete(VersionInfo result);
	}
}
