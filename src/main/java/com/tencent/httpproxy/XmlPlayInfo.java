/*
 * Parses a play-info XML reply into a DOM once and serves it through the MediaInfo getters. When
 * the status check passes, the constructor fills a format-name-to-id map, the selected format, and
 * parallel lists of vt, url and pt text for each ui entry. Other getters walk the shared document
 * again on every call, and each catches its own exceptions and returns a default. getPlayUrl joins
 * these values into either a token URL or a file URL with query parameters, chosen by
 * getDownloadType.
 */
package com.tencent.httpproxy;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;

public class XmlPlayInfo implements MediaInfo {

	/**
	 * Raw reply text, kept only so getXml can return it unchanged.
	 */
	private String xmlContent = null;

	private int playMode = 0;

	/**
	 * Parsed DOM shared by every getter; it stays null when parsing fails, and each getter's catch
	 * then returns its default value.
	 */
	private Document document = null;

	/**
	 * vts, urls and playTokens are filled only by the constructor, in document order of the ui
	 * elements under the first vl/vi/ul.
	 */
	private List<String> vts = new ArrayList<String>();

	private List<String> urls = new ArrayList<String>();

	private List<String> hlsKeys = new ArrayList<String>();

	private List<String> playTokens = new ArrayList<String>();

	/**
	 * Name of the last fi whose sl text is "1"; it stays null when no format is marked.
	 */
	private String selectedFormat;
	private String selectedFormatId;

	/**
	 * Maps a format name to its numeric id from fl/fi; a repeated name keeps the later id, and an
	 * id parsed with default 0 is stored as 0 when unreadable.
	 */
	private Map<String, Integer> formatIds = new HashMap<String, Integer>();

	public XmlPlayInfo(String xmlContent, int playMode) {
		this.xmlContent = xmlContent;
		this.playMode = playMode;
		// External general and parameter entities are switched off before the builder is made; a
		// parser that rejects either feature throws ParserConfigurationException, which is
		// ignored, and parsing goes on with the parser's defaults.
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		try {
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		try {
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			// A parse failure jumps to the catch below, leaving document null and all lists empty.
			document = documentBuilder.parse(new InputSource(new StringReader(xmlContent)));
			// isSuccess reads the document just assigned, so it must run after the parse.
			if (isSuccess()) {
				{
					// getElementsByTagName matches descendants at any depth, so only the first fl
					// in document order is read, wherever it is nested.
					Element elementFl = (Element)document.getDocumentElement().getElementsByTagName("fl").item(0);
					NodeList listFi = elementFl.getElementsByTagName("fi");
					if (listFi != null) {
						for (int i = 0; i < listFi.getLength(); i++) {
							Element elementFi = (Element)listFi.item(i);
							// A missing id, name or sl child throws here and ends the whole
							// constructor; formats read before that one stay in the map.
							String id = elementFi.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
							int formatId = ParseUtils.parseIntOrDefault(id, 0);
							String formatName = elementFi.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
							formatIds.put(formatName, formatId);
							// Each fi marked "1" overwrites the previous choice, so with two
							// marked formats the later one is selected.
							if ("1".equals(elementFi.getElementsByTagName("sl").item(0).getFirstChild().getNodeValue())) {
								selectedFormat = formatName;
								selectedFormatId = id;
							}
						}
					}
				}
				{
					Element elementVl = (Element)document.getDocumentElement().getElementsByTagName("vl").item(0);
					Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
					Element elementUl = (Element)elementVi.getElementsByTagName("ul").item(0);
					NodeList listUi = elementUl.getElementsByTagName("ui");
					// vts, urls and playTokens are added to together, so index i refers to
					// the same ui in all three unless an hls or pt element is missing.
					for (int i = 0; i < listUi.getLength(); i++) {
						Element elementUi = (Element)listUi.item(i);
						String vt = elementUi.getElementsByTagName("vt").item(0).getFirstChild().getNodeValue();
						String url = elementUi.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
						vts.add(vt);
						urls.add(url);
						{
							Element elementHls = (Element)elementUi.getElementsByTagName("hls").item(0);
							String pt = elementHls.getElementsByTagName("pt").item(0).getFirstChild().getNodeValue();
							playTokens.add(pt);
						}
					}
				}
			}
		} catch (Exception e) {
			// The object stays usable after a failure; getters fall back to their defaults.
			e.printStackTrace();
		}
	}

	@Override
	public int getDownloadType() {
		// Example: dltype 1 with an fc of 5 gives 4, dltype 1 with fc 0 stays 1, and a missing
		// dltype or document gives 0.
		int result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			String dltype = elementRoot.getElementsByTagName("dltype").item(0).getFirstChild().getNodeValue();
			result = ParseUtils.parseIntOrDefault(dltype, 0);
			if (result == 1 && getSegmentCount() > 0) {
				result = 4;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public boolean isSuccess() {
		// stays true when the document cannot be read
		boolean result = true;
		try {
			Element elementRoot = document.getDocumentElement();
			NodeList s = elementRoot.getElementsByTagName("s");
			// Only the first s under the root is checked, and its text must be exactly "o".
			result = s != null && "o".equals(s.item(0).getFirstChild().getNodeValue());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public int getSegmentCount() {
		int result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			Element elementCl = (Element)elementVi.getElementsByTagName("cl").item(0);
			// Segment count from vi/cl/fc; a missing element gives 0, which keeps getDownloadType
			// from turning 1 into 4.
			String fc = elementCl.getElementsByTagName("fc").item(0).getFirstChild().getNodeValue();
			result = ParseUtils.parseIntOrDefault(fc, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public String getExtra() {
		return null;
	}

	@Override
	public String getExtraInfo() {
		return null;
	}

	@Override
	public long getFileSize() {
		long result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			String fs = elementVi.getElementsByTagName("fs").item(0).getFirstChild().getNodeValue();
			// Parsed as a long, so sizes beyond the int range are kept.
			result = ParseUtils.parseLongOrDefault(fs, 0L);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public int getVideoType() {
		int result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			String type = elementVi.getElementsByTagName("type").item(0).getFirstChild().getNodeValue();
			result = ParseUtils.parseIntOrDefault(type, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public int getChannel() {
		int result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			String ch = elementVi.getElementsByTagName("ch").item(0).getFirstChild().getNodeValue();
			result = ParseUtils.parseIntOrDefault(ch, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public int getDuration() {
		int result = 0;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			String td = elementVi.getElementsByTagName("td").item(0).getFirstChild().getNodeValue();
			// The value is truncated toward zero, e.g. "5400.9" gives 5400.
			result = (int)ParseUtils.parseDoubleOrDefault(td, 0.0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public int getFormatId() {
		int result = 0;
		try {
			// With no selected format, get returns null, unboxing throws, and the catch leaves 0.
			result = formatIds.get(selectedFormat);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public String getTitle() {
		String result = null;
		try {
			// First vt, or "" when no ui was read.
			result = getVtAt(0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	public String getPlayUrl() {
		String result = "";
		try {
			String url = "";
			if (urls.size() > 0) {
				// 0 % size is always 0, so this is the first url; with no urls it stays "".
				url = urls.get(0 % urls.size());
			}
			int downloadType = getDownloadType();
			String platform = "";
			String sdtfrom = "";
			// Download type 3 takes the token form; every other value builds a file URL.
			if (downloadType == 3) {
				String sdtfrom_online = "";
				if (TextUtils.isEmpty(sdtfrom_online)) {
					sdtfrom_online = PlayerInfoUtil.getSdtfrom();
				}
				sdtfrom = sdtfrom_online;
				String playtoken = "";
				if (playTokens.size() > 0) {
					playtoken = playTokens.get(0 % playTokens.size());
				}
				// For example url "u/", token "t" and key "k" give "u/t&hlskey=k&sdtfrom=" followed
				// by the sdtfrom value.
				result = url  + playtoken + "&hlskey=" + getHlsKey() + "&sdtfrom=" + sdtfrom + "";
			}
			else {
				// Example: url "u/", fn "f.mp4" and platform "p" give "u/f.mp4?platform=p",
				// followed by vkey, sp, level, br, fmt and sdtfrom in that order.
				platform = PlayerInfoUtil.getPlatform();

				String filename = getFileName();
				String new_url = url  + filename + "?platform=" + platform + "";
				getVtAt(0);
				String vkey = getFileVkey();
				String sha = getFileSha();
				String level = getLevel();
				String sp = getSp();
				String sdtfrom_online = "";
				if (TextUtils.isEmpty(sdtfrom_online)) {
					sdtfrom_online = PlayerInfoUtil.getSdtfrom();
				}
				sdtfrom = sdtfrom_online;

				// br comes from getBitrate, so it is never 0 even when vi/br is missing.
				result = new_url  + "&vkey=" + vkey + "&sp=" + sp + "&level=" + level
				         + "&br=" + Integer.toString(getBitrate())
				         + "&fmt=" + selectedFormat + "&sdtfrom=" + sdtfrom_online + "";

			}
		} catch (Throwable t) {
			// result is assigned only at the end of either branch, so any exception makes the
			// method return "".
			t.printStackTrace();
		}

		return result;
	}

	@Override
    public Object getTag() {
	    return null;
    }

	@Override
	public String getXml() {
		return xmlContent;
	}

	private String getVtAt(int index) {
		// Wraps the index by the list size, e.g. index 4 with three entries returns the second;
		// with no entries it returns "".
		return vts.size() > 0 ? vts.get(index % vts.size()) : "";
	}

	/**
	 * hk under the first ui's hls; "" when any step is missing.
	 */
	private String getHlsKey() {
		String hlsKey = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			Element elementUl = (Element)elementVi.getElementsByTagName("ul").item(0);
			Element elementUi = (Element)elementUl.getElementsByTagName("ui").item(0);
			Element elementHls = (Element)elementUi.getElementsByTagName("hls").item(0);
			hlsKey = elementHls.getElementsByTagName("hk").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return hlsKey;
	}

	/**
	 * getFileVkey, getFileSha, getLevel, getSp and getFileName each return the text of one vi
	 * child, or "" when it is absent.
	 */
	private String getFileVkey() {
		String vkey = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			vkey = elementVi.getElementsByTagName("fvkey").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return vkey;
	}

	private String getFileSha() {
		String sha = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			sha = elementVi.getElementsByTagName("fsha").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return sha;
	}

	private String getLevel() {
		String level = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			level = elementVi.getElementsByTagName("level").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return level;
	}

	private String getSp() {
		String sp = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			sp = elementVi.getElementsByTagName("sp").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return sp;
	}

	private String getFileName() {
		String fileName = "";
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			fileName = elementVi.getElementsByTagName("fn").item(0).getFirstChild().getNodeValue();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return fileName;
	}

	private int getBitrate() {
		// 19 is used when br parses to 0 or less, the parser's default included; 29 is used when
		// the lookup itself throws, e.g. when br is missing.
		int br = 19;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			String brText = elementVi.getElementsByTagName("br").item(0).getFirstChild().getNodeValue();
			int bitrate = ParseUtils.parseIntOrDefault(brText, 0);
			if (bitrate<=0) {
				bitrate = 19;
			}
			br = bitrate;
		} catch (Throwable t) {
			t.printStackTrace();
			br = 29;
		}
		return br;
	}

	/**
	 * The logo in the picture, {x, y, w, h} from vi/logo, or null when the reply has none.
	 */
	public int[] getLogo() {
		int[] logo = null;
		try {
			Element elementRoot = document.getDocumentElement();
			Element elementVl = (Element)elementRoot.getElementsByTagName("vl").item(0);
			Element elementVi = (Element)elementVl.getElementsByTagName("vi").item(0);
			Element elementLogo = (Element)elementVi.getElementsByTagName("logo").item(0);
			// A missing logo gives null; a missing x, y, w or h throws after the array is
			// assigned, so earlier values are kept and later ones stay 0, e.g. no w gives {x, y,
			// 0, 0}.
			if (elementLogo != null) {
				String[] tags = {"x", "y", "w", "h"};
				logo = new int[tags.length];
				for (int i = 0; i < tags.length; i++) {
					logo[i] = ParseUtils.parseIntOrDefault(elementLogo.getElementsByTagName(tags[i]).item(0).getFirstChild().getNodeValue(), 0);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return logo;
	}

}
