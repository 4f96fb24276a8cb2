/*
 * Drives in-app billing through an IabHelper and two HTTP endpoints, running one request at a time
 * from a queue. changeConfigs stores the key, URLs, products and display names, then builds the
 * helper on the UI thread; building it queues an inventory query and starts setup. sendCommand
 * queues purchase (type 0) or inventory (type 3) requests. doWorks takes the next item into
 * workingItem only when none is active, and each asynchronous callback clears workingItem and
 * calls doWorks again. A purchase first fetches an invoice from generateUrl, then launches the
 * purchase flow, then queues a server verify and finally a consume.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;
import ir.myket.billingclient.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCafe implements InterfacePlugin, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	
	private static final String PayFunc = "google";

	/**
	 * Function codes carried by each queued item; doWorks dispatches on them.
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;

	//参数 - Play Public Key
	private String key = null;
	//数据交换服务器
	private String verifyUrl = null;
	/**
	 * The invoice endpoint, needed only for purchases; key and verifyUrl are what gate setup.
	 */
	private String generateUrl;
	//客户唯一ID
	private int clientId;
	
	//杂七杂八的参数、数据
	private RequestListItem workingItem = null;
	/**
	 * Stays null until both key and verifyUrl are set; while it is null, sendCommand answers with
	 * code 1.
	 */
	private IabHelper iabHelper = null;
	/**
	 * Cached inventory. While it is null, a GetItems item triggers a query; otherwise the item is
	 * answered from this cache.
	 */
	private Inventory productInv = null;
	private List<String> products;
	/**
	 * Set when a purchase is queued and cleared when its invoice request fails or the purchase
	 * flow finishes; a purchase requested in between gets code 2.
	 */
	private boolean inPurchase = false;
	/**
	 * True only after a successful setup; until then, every item except Verify is answered with
	 * code 4.
	 */
	private boolean serviceConnected = false;
	/**
	 * Pending requests; workingItem holds the single item in progress, so items run strictly in
	 * order.
	 */
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
	//道具英文，中文对应关系
	private Map<String, String> productNames = new HashMap<String, String>();
	
	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:robin";
	}
	
	@Override
	public void changeConfigs(JSONObject configs) {
		try
		{
			if(configs != null)
			{
				if(configs.has("secret"))
				{
					this.key = configs.getString("secret");
				}

				if(configs.has("verifyUrl"))
				{
					this.verifyUrl = configs.getString("verifyUrl");
				}
				
				if(configs.has("generateUrl"))
				{
					this.generateUrl = configs.getString("generateUrl");
				}

				if(configs.has("products"))
				{
					JSONArray productList = configs.getJSONArray("products");
					this.products = new ArrayList<String>();
					
					for(int i = 0; i < productList.length(); ++i)
					{
						this.products.add(productList.getString(i));
					}
					
					//记录道具的显示名
					if(configs.has("productNames"))
					{
						// Display names are read only together with products; a productNames key
						// on its own is ignored.
						JSONArray productNames = configs.getJSONArray("productNames");
						this.productNames.clear();
						
						// Names pair with products by index, and products beyond the end of the
						// names array map to their own id. Example: products [a,b,c] with names
						// [X] gives a→X, b→b, c→c.
						for(int i = 0; i < this.products.size(); ++i)
						{
							if(i >= productNames.length())
							{
								this.productNames.put(this.products.get(i), this.products.get(i));
							}
							else
							{
								this.productNames.put(this.products.get(i), productNames.getString(i));
							}
						}
					}
				}
				if(configs.has("clientId")){
					this.clientId = configs.getInt("clientId");
				}
				// Runs after every config call, but initIabHelper acts only the first time both
				// key and verifyUrl are present.
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initIabHelper();
					}
				});
				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void setDebugMode(boolean arg0) {
	}

	@Override
	public void sendCommand(int commandID, int commandType, JSONObject args) {
		MoYuLog.i("func:"+commandType+args+"iabhelper"+iabHelper);
		if(iabHelper == null)
		{
			PluginUtils.onPluginResultAsync(commandID, 1, null);
			return;
		}
		
		//通知支付
		if(commandType == 0)
		{
			//检查当前是否支付中
			if(inPurchase)
			{
				MoYuLog.i("func:"+commandType+args+"iabhelper"+inPurchase);
				PluginUtils.onPluginResultAsync(commandID, 2, null);
				return;
			}
			
			// The flag is raised at queue time, so a second purchase is refused even while this
			// one is still waiting.
			inPurchase = true;
			final RequestListItem item = new RequestListItem(commandID, Func_Purchase, null, args);
			workList.add(item);
		}
		else if(commandType == 3)  //重新查询商品列表
		{
			final RequestListItem item = new RequestListItem(commandID, Func_GetItems, "Init", null);
			workList.add(item);
		}
		
		// Runs for every command type; other types just advance the queue without adding to it.
		doWorks();
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle arg0, Bundle arg1) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public int getPluginFunc(){
		return 9;
	}
	
	//初始化
	private void initIabHelper()
	{
		//满足条件，并且尚未初始化
		if(key != null && verifyUrl != null && iabHelper == null)
		{
			// Queued before setup; onIabSetupFinished calls doWorks, which runs this query once
			// connected. Its request code of -1 means answerSkuList sends no reply.
			RequestListItem item = new RequestListItem(-1, Func_GetItems, "Init", null);
			workList.add(item);
			Activity mainActivity = PluginUtils.getInstance().getMainActivity();
			iabHelper = new IabHelper(mainActivity, key);
			iabHelper.enableDebugLogging(true);
			iabHelper.startSetup(this);
		}
	}
	
	private void doWorks()
	{
		for(;;)
		{
			// Only one item may be in flight; callbacks clear workingItem before calling doWorks
			// again.
			if(workingItem != null)
			{
				break;
			}
			
			workingItem = workList.poll();
			
			if(workingItem == null)
			{
				break;
			}
			
			//没连接上，并且不是验证指令
			if(!serviceConnected && workingItem.getFunc() != Func_Verify)
			{
				// Verify items run even without a connection; any other item is answered with code
				// 4 and dropped.
				workingItem.result(4, null);
				workingItem = null;
				continue;
			}
			
			if(workingItem.getFunc() == Func_GetItems)
			{
				if(productInv == null)
				{
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A non-null plugin param (the Init marker) also requests SKU details;
							// the result arrives in onQueryInventoryFinished.
							iabHelper.queryInventoryAsync((workingItem.getPluginParam() != null), products, PluginCafe.this);
						}
					});
				}
				else 
				{
					// answerSkuList clears workingItem, so the loop moves on to the next item.
					answerSkuList();
					continue;
				}
				
				break;
			}
			else if(workingItem.getFunc() == Func_Purchase)
			{
				// Captured so a late HTTP callback can tell whether this item is still the active
				// one.
				final RequestListItem myWorkItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TaskCallback callback = new TaskCallback() {
							@Override
							public void onTaskCallback(boolean result, String message) {
								MoYuLog.i("success:"+result+message);
								if(workingItem != myWorkItem)
								{
									return;
								}
								
								if(result)
								{
									try
									{
										String sku = null;
										String devPayLoad = null;
										
										// The reply is either JSON holding invoice and an optional
										// product, or a bare invoice string. Example: reply ABC123
										// yields the payload {"invoice":"ABC123"}, and the sku
										// falls back to the request's product.
										if(message.startsWith("{"))
										{
											JSONObject jsonMessage = new JSONObject(message);
											
											if(jsonMessage.has("product"))
											{
												sku = jsonMessage.getString("product");
											}
											
											devPayLoad = String.format("{\"invoice\":\"%s\"}",jsonMessage.getString("invoice"));
										}
										else
										{
											devPayLoad = String.format("{\"invoice\":\"%s\"}",message);
										}
										
										if(sku == null)
										{
											sku = workingItem.getParams().getString("product");
										}
										
										// inPurchase and workingItem stay set until
										// onIabPurchaseFinished clears them.
										iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(), sku, PluginCafe.this, devPayLoad);
										return;
									}
									catch(Exception ex)
									{
										workingItem.result(4, "{\"reason\":\"JSON error!\"}");
										workingItem = null;
									}
								}
								else
								{
									workingItem.result(4, message);
									workingItem = null;
								}
								
								// Reached only on failure, which frees the purchase slot for the
								// next request.
								inPurchase = false;
								
								doWorks();
							}
						};
						HttpRequestTask task = new HttpRequestTask(generateUrl, callback);
						task.setGenerateParams(clientId, PayFunc,workingItem.getParams());
						task.execute();
					}
				});
				
				break;
			}
			else if(workingItem.getFunc() == Func_Verify)
			{
				final RequestListItem myWorkingItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(myWorkingItem != workingItem)
						{
							return;
						}

						// The Purchase comes from onIabPurchaseFinished or from the inventory
						// scan.
						final Purchase purchase = (Purchase)workingItem.getPluginParam();
						TaskCallback callback = new TaskCallback() {
							@Override
							public void onTaskCallback(boolean result, String message) {
								//商品数据无条件删除
								if(productInv != null)
								{
									// The cached purchase is erased whatever the server replies.
									productInv.erasePurchase(purchase.getSku());
								}
								
								if(result)
								{
									// Only a literal success body gives code 0, but a consume is
									// queued after any successful reply; a failed request leaves
									// the purchase unconsumed.
									if("success".equals(message))
									{
										workingItem.result(0, null);
									}
									else
									{
										workingItem.result(4, null);
									}
									
									final RequestListItem consumeItem = new RequestListItem(-1, Func_Consume, purchase, null);
									workList.add(consumeItem);
								}
								else
								{
									workingItem.result(4, message);
								}
								
								workingItem = null;
								doWorks();
							}
						};
						
						HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);
						Map<String, String> params = new HashMap<String, String>();
						params.put("clientId", String.valueOf(clientId));
						params.put("func", PayFunc);
						params.put("signature", purchase.getSignature());
						params.put("response", purchase.getOriginalJson());
						String developerPayload = purchase.getDeveloperPayload();
						try {
							// A payload holding invoice sends it on; otherwise roleId and sid are
							// sent as uid and sid. A payload that is not JSON is logged, and the
							// request goes out without these fields.
							JSONObject json = new JSONObject(developerPayload);
							if(json.has("invoice")){
								params.put("invoice", json.optString("invoice"));
							}else{
								params.put("uid", json.optString("roleId"));
								params.put("sid", json.optString("sid"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						task.setParams(params);
						task.execute();
					}
				});
				
				break;
			}
			else if(workingItem.getFunc() == Func_Consume)
			{
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The consume outcome is ignored, and the queue advances either way.
						IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								//目前没做Consume失败之后的处理
								workingItem = null;
								doWorks();
							}
						};
						
						Purchase purchase = (Purchase)workingItem.getPluginParam();
						iabHelper.consumeAsync(purchase, listener);
					}
				});
				
				break;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onIabPurchaseFinished(IabResult arg0, Purchase arg1) {
		
		// A failure answers the active item with code 4 and queues an inventory refresh when no
		// inventory is cached or the response is 7.
		if(arg0.isFailure())
		{
			if(workingItem != null)
			{
				workingItem.result(4, null);
			}
			
			if(productInv == null || arg0.getResponse() == 7)
			{
				final RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
				workList.add(item);
			}
		}
		else
		{
			if(workingItem != null)
			{
				// Success queues a Verify with the same request code, so the caller's answer comes
				// from the verify step.
				final RequestListItem item = new RequestListItem(workingItem.getRequestCode(), Func_Verify, arg1, workingItem.getParams());
				workList.add(item);
			}
		}
		
		inPurchase = false;
		workingItem = null;
		doWorks();
	}

	/////////////////////////////////////////////////////////////////////////////
	@Override
	public void onQueryInventoryFinished(IabResult arg0, Inventory arg1) {
		
		// A failed query clears the cache, so the SKU reply is an empty object with code 0.
		if(arg0.isFailure())
		{
			//查询商品库存失败
			productInv = null;
		}
		else 
		{
			productInv = arg1;
		}
		
		//对于一些已经支付但是仍未Consume的商品进行操作。
		//向服务器发送Verify(),之后对其进行Consume()操作。
		if(productInv != null)
		{
			// Each owned product is queued for verify with request code -1 and erased from the
			// cache at once.
			for(String i : this.products)
			{
				Purchase purchase = productInv.getPurchase(i);
				
				if(purchase != null)
				{
					final RequestListItem item = new RequestListItem(-1, Func_Verify, purchase, null);
					workList.add(item);
					productInv.erasePurchase(purchase.getSku());
				}
			}
		}
		
		// Answers and clears the item that started the query before the queued verifies run.
		answerSkuList();
		doWorks();
	}

	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onIabSetupFinished(IabResult arg0) {
		if(!arg0.isSuccess())
		{
			if(arg0.getResponse() == 3 || arg0.getResponse() == 4)
			{
				if(workingItem != null)
				{
					workingItem.result(1, null);
				}
			}
			else 
			{
				if(workingItem != null)
				{
					workingItem.result(4, null);
				}
			}
			
			// With the connection down, doWorks then answers each queued non-Verify item,
			// including Init, with code 4.
			serviceConnected = false;
			workingItem = null;
		}
		else 
		{
			serviceConnected = true;
		}
		
		doWorks();
	}
	
	private void answerSkuList()
	{
		// Negative request codes get no reply, but workingItem is cleared in every case.
		if(workingItem != null && workingItem.getRequestCode() >= 0)
		{
			try
			{
				JSONObject jsonAns = new JSONObject();
				
				if(productInv != null)
				{
					// Example: product gem1 named Gems and priced 1.99 gives the key
					// NEW_ENGINE_Gems with value 1.99; without SKU details, it gives the key Gems
					// with an empty value.
					for(String i : this.products)
					{
						SkuDetails skuDetail = productInv.getSkuDetails(i);
						String code = i;
						
						if(productNames.containsKey(code))
						{
							code = productNames.get(code);
						}
						
						if(skuDetail != null)
						{
							jsonAns.put("NEW_ENGINE_" + code, skuDetail.getPrice());
						}
						else
						{
							jsonAns.put(code, "");
						}
					}
				}
				
				//返回给游戏层
				workingItem.result(0, jsonAns.toString());
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
				workingItem.result(4, null);
			}
		}
		
		workingItem = null;
	}
}
