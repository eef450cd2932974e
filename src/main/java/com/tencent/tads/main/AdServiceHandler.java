package com.tencent.tads.main;

import android.app.Activity;
import android.content.Context;

/** 主要作为接口介入移动框架的各种功能，比如login,share,progress之类的操作 */
public interface AdServiceHandler {


	/**
	 * 显示登陆面板
	 */
	public abstract void showLoginPanel(Activity activity, String loginType,
			String wxLoginParam);

	/**
	 * 注册登陆状态监听
	 * 
	 * @param adServiceListener
	 */
	public abstract void registerLoginStatusListener(
			AdServiceListener adServiceListener);

	/** 反注册登陆状态监听 */
	public abstract void unregisterLoginStatusListener(
			AdServiceListener adServiceListener);

	/**
	 * 返回当前登陆账号的状态
	 */
	public abstract String getLoginStatus();

	/** 挂起当前Activity */
	public abstract void pauseActivity(Activity activity);

	/** 恢复挂起的Activity */
	public abstract void resumeActivity(Activity activity);

	/**
	 * 分享到微信朋友圈
	 * 
	 * @param activity
	 * @param shareTitle
	 * @param shareSomething
	 * @param jumpUrl
	 * @param imgUrl
	 * @param adservicelistener
	 */
	public abstract void shareToWXTimeLine(Activity activity,
			String shareTitle, String shareSomething, String jumpUrl,
			String imgUrl, AdServiceListener adservicelistener);

	/**
	 * 分享到微信好友
	 * 
	 * @param activity
	 * @param shareTitle
	 * @param shareSomething
	 * @param jumpUrl
	 * @param imgUrl
	 * @param adservicelistener
	 */
	public abstract void shareToWXFriend(Activity activity, String shareTitle,
			String shareSomething, String jumpUrl, String imgUrl,
			AdServiceListener adservicelistener);


	/**
	 * 展示分享面板
	 * 
	 * @param activity
	 * @param shareTitle
	 * @param shareSomething
	 * @param jumpUrl
	 * @param imgUrl
	 * @param isBottom
	 * @param adservicelistener
	 */
	public abstract void showSharePanel(Activity activity, String shareTitle,
			String shareSomething, String jumpUrl, String imgUrl,
			boolean isBottom, AdServiceListener adservicelistener);
	/**
	 * 显示进度条
	 */
	public abstract void showProgressBar(Activity context, AdServiceListener adservicelistener);

	/**
	 * 关闭进度条
	 */
	public abstract void hideProgressBar(Activity context);

	/**
	 * 处理Uri跳转
	 */
	public abstract boolean handleIntentUri(Context context, String url);


	/** 获取Mid */
	public abstract String fetchMid(Context context);

	/** 自定义LP的标题栏 */
	public abstract ICommonLPTitleBar customTitleBar(Context context);

	/** 根据vid生成url **/
	public abstract String createUriFromVid(String vid);
}
