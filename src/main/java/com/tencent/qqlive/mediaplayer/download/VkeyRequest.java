/*
 * Immutable set of vkey request parameters, made only through VkeyRequestBuilder, which requires
 * the vid and has optional setters for the rest.
 */
package com.tencent.qqlive.mediaplayer.download;

import java.util.Map;

public class VkeyRequest {
	private final int sourceType;
	private final boolean needPay;
	private final boolean trial;
	private final OpenApiUser user;
	private final Map<String, String> extraParams;
	private final String vid;
	private final String userId;
	private final String formatId;
	private final String referer;
	private final String cookie;
	private final int priority;

	/**
	 * Copies each builder field. The extraParams map and the user are kept by reference, so
	 * changes to them after build show through.
	 */
	private VkeyRequest(VkeyRequestBuilder builder) {
		this.vid = builder.vid;
		this.userId = builder.userId;
		this.sourceType = builder.sourceType;
		this.needPay = builder.needPay;
		this.trial = builder.trial;
		this.extraParams = builder.extraParams;
		this.user = builder.user;
		this.formatId = builder.formatId;
		this.referer = builder.referer;
		this.cookie = builder.cookie;
		this.priority = builder.priority;
	}

	public String getVid()
	{
		return vid;
	}
	public String getUserId() {
		return userId;
	}
	public int getSourceType() {
		return sourceType;
	}
	public boolean isNeedPay() {
		return needPay;
	}
	public boolean isTrial() {
		return trial;
	}
	public OpenApiUser getUser() {
		return this.user;
	}
	public Map<String, String> getExtraParams() {
		return extraParams;
	}
	public String getFormatId() {
		return formatId;
	}
	public String getReferer() {
		return referer;
	}
	public String getCookie() {
		return cookie;
	}
	
	public int getPriority() {
		return priority;
	}

	/**
	 * Holds openId, openKey, via and pf as given.
	 */
	public static class OpenApiUser {
		private String openKey;
		private String pf;
		private String openId;
		private String via;

		/**
		 * The constructor arguments are in the order openId, openKey, via, pf, which is not the
		 * order the fields are declared in.
		 */
		public OpenApiUser(String openId, String openKey, String via, String pf) {
			this.openId = openId;
			this.openKey = openKey;
			this.via = via;
			this.pf = pf;
		}

		public String getOpenKey() {
			return this.openKey;
		}

		public String getVia() {
			return via;
		}

		public String getOpenId() {
			return this.openId;
		}

		public String getPf() {
			return this.pf;
		}
	}

	/**
	 * Fields left unset keep Java defaults: 0 for sourceType and priority, false for needPay and
	 * trial, null for the objects.
	 */
	public static class VkeyRequestBuilder {
		private final String vid;
		private String userId;
		private int sourceType;
		private boolean needPay;
		private boolean trial;
		private OpenApiUser user;
		private Map<String, String> extraParams;
		private String formatId;
		private String referer;
		private String cookie;
		private int priority;

		/**
		 * vid is the only constructor argument and cannot be changed later; an empty vid is not
		 * rejected here.
		 */
		public VkeyRequestBuilder(String vid) {
			this.vid = vid;
		}

		public VkeyRequestBuilder setSourceType(int sourceType) {
			this.sourceType = sourceType;
			return this;
		}

		public VkeyRequestBuilder setNeedPay(boolean needPay) {
			this.needPay = needPay;
			return this;
		}

		public VkeyRequestBuilder setTrial(boolean trial) {
			this.trial = trial;
			return this;
		}

		public VkeyRequestBuilder setExtraParams(Map<String, String> extraParams) {
			this.extraParams = extraParams;
			return this;
		}

		public VkeyRequestBuilder setUser(OpenApiUser user) {
			this.user = user;
			return this;
		}

		public VkeyRequestBuilder setFormatId(String format) {
			this.formatId = format;
			return this;
		}

		public VkeyRequestBuilder setReferer(String referer) {
			this.referer = referer;
			return this;
		}

		public VkeyRequestBuilder setCookie(String cookie) {
			this.cookie = cookie;
			return this;
		}

		public VkeyRequestBuilder setPriority(int priority) {
			this.priority = priority;
			return this;
		}

		/**
		 * Each call makes a new request from the current builder values, so one builder can
		 * produce several requests that share the same map and user objects.
		 */
		public VkeyRequest build() {
			VkeyRequest request = new VkeyRequest(this);
			return request;
		}
	}
}
