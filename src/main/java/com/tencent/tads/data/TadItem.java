/*
 * Parses one server configuration entry into parallel arrays: comma-separated oids, the seq
 * positions where each ad goes, and per-ad server pass-through data. The constructor must parse
 * oids before server data, since the server data array is sized to match the oid array.
 * isValidStream then requires the oid and seq arrays to line up one to one.
 */
package com.tencent.tads.data;

import android.text.TextUtils;

import com.tencent.tads.utility.TadUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 服务器配置信息项，包括oid和seq
 * 
 */
public class TadItem implements Serializable {
	private static final long serialVersionUID = -3722108114002442434L;
	/**
	 * 对应的oid数组
	 */
	private String[] orderArray;
	/**
	 * 每个广告对应的发车频率
	 */
	private int[] seqArray;
	/**
	 * 服务器透传数据，对应每个广告
	 */
	private String[] serverDataArray;
	/**
	 * 请求Id，用于统计上报
	 */
	private String reqId;

	private String loc;

	public TadItem() {

	}

	public TadItem(String oids, String seq, String serverDatas) {
		this.setOids(oids);
		this.setSeq(seq);
		this.setServerData(serverDatas);
	}

	public String[] getOrderArray() {
		return orderArray;
	}

	private void setOids(String oids) {
		/**
		 * 注意：防止添加的广告ID为空字符串的情况，否则后面导致请求异常
		 */
		if (!TextUtils.isEmpty(oids)) {
			// Empty entries are removed, so "a,,b" becomes ["a", "b"]; when nothing is removed the
			// split array is kept as is.
			String[] orderTemp = oids.split(",");
			if (!TadUtil.isEmpty(orderTemp)) {
				ArrayList<String> list = new ArrayList<String>(orderTemp.length);
				for (String order : orderTemp) { // 跳过空字符串
					if (TextUtils.isEmpty(order)) {
						continue;
					}
					list.add(order);
				}
				if (list.size() < orderTemp.length) {
					orderTemp = list.toArray(new String[0]);
				}
			}
			this.orderArray = orderTemp;
		}
	}

	/**
	 * 设置发车序号数组, 序号须大于1且递增
	 * 
	 * @param seq
	 */
	private void setSeq(String seq) {
		if (TextUtils.isEmpty(seq)) {
			return;
		}
		// Trimmed values that pass isNumeric are kept only when strictly greater than the last
		// kept value, starting from 1. For "2,2,5,3,7" that keeps 2, 5 and 7, and any value of 1
		// or less is always dropped.
		String[] sequenceTemp = seq.split(",");
		if (sequenceTemp == null || sequenceTemp.length == 0) {
			return;
		}
		int[] sequence = new int[sequenceTemp.length];
		int lastSeq = 1;
		int count = 0;
		for (String s : sequenceTemp) {
			s = s != null ? s.trim() : s;
			if (TadUtil.isNumeric(s)) {
				int ret = Integer.parseInt(s);
				if (ret > lastSeq) { // 序号必须递增, 排除相等的情况
					sequence[count++] = ret;
					lastSeq = ret;
				}
			}
		}
		// If no value survives, seqArray keeps its previous value, null for a new item.
		if (count == 0) {
			return;
		}
		if (count == sequenceTemp.length) {
			seqArray = sequence;
		} else {
			// Only the kept prefix is copied, so the stored array has no trailing zeros.
			int[] temp = new int[count];
			System.arraycopy(sequence, 0, temp, 0, count);
			seqArray = temp;
		}
	}

	/**
	 * 服务器透传数据, position跟oid位置对应
	 * 
	 * @param serverData
	 */
	private void setServerData(String serverData) {
		if (TadUtil.isEmpty(orderArray) || TextUtils.isEmpty(serverData)) {
			return;
		}
		// Entries are matched to oids by position: with 3 oids, "x,y" becomes [x, y, null], and
		// extra entries past the third are cut off.
		String[] target = new String[orderArray.length];
		String[] source = serverData.split(",");
		if (source.length < target.length) {
			System.arraycopy(source, 0, target, 0, source.length);
			source = target;
		} else if (source.length > target.length) {
			System.arraycopy(source, 0, target, 0, target.length);
			source = target;
		}
		this.serverDataArray = source;
	}

	/**
	 * 流广告是否有效, 广告数量必须是跟发车频率一致!!!
	 * 
	 * @return
	 */
	public boolean isValidStream() {
		// A seq string that lost entries during filtering makes an otherwise complete stream
		// config invalid.
		return orderArray != null && seqArray != null
				&& orderArray.length == seqArray.length;
	}

	public int[] getSeqArray() {
		return seqArray;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	/**
	 * 获取指定位置的服务器透传数据, 无数据时返回空字符串
	 * 
	 * @param index
	 * @return
	 */
	public String getServerData(int index) {
		if (serverDataArray == null) {
			return "";
		}
		if (index >= serverDataArray.length) {
			return "";
		}
		// Null padding slots and empty values both come back as the empty string.
		return TextUtils.isEmpty(serverDataArray[index]) ? ""
				: serverDataArray[index];
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.loc).append(",");
		builder.append(this.reqId);
		builder.append(",").append("rot:").append(Arrays.toString(orderArray));
		builder.append(",").append("seq:").append(Arrays.toString(seqArray));
		builder.append(",").append("ser:")
				.append(Arrays.toString(serverDataArray));
		return builder.toString();
	}
}
