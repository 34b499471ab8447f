/*
 * Parses the Alipay user-profile XML into public string fields. Their names must match the server
 * config keys, because AlipayUserMaturity reads them by reflection. The constructor walks
 * pull-parser events and, for each known start tag, takes the text of the next event. isParsed is
 * set true only after the whole document has been read.
 */
package com.ixlavik.android.alipay;

import android.util.Xml;

import com.ixlavik.lib.internal.BaseInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserAlipayInfo extends BaseInfo{
	public String mob_pay_ability_level;
	public String pay_flag;
	public String sign_kj_flag;
	public String pay_kj_flag;
	public String pay_suc_amt_game_6_m_sum_level;
	public String pay_suc_cnt_game_6_m_flag;
	public String pay_suc_cnt_game_6_m_sum_level;
	public String trd_sy_user_flag;
	/**
	 * Stays false when the input is null, lacks the success marker, or its is_success element is
	 * not "T". Callers use this to decide whether to parse again.
	 */
	public boolean isParsed = false;
	
	static HashMap<String, Integer> fieldIndexes = new HashMap<String, Integer>();
	
	public UserAlipayInfo(String localUserInfo) throws IOException, XmlPullParserException {
		isParsed = false;
		// Inputs without the success marker are left unparsed, and no exception is thrown.
		if(localUserInfo != null && localUserInfo.contains("<is_success>T</is_success>")) {
			XmlPullParser parser = Xml.newPullParser();
			ByteArrayInputStream bin = new ByteArrayInputStream(localUserInfo.getBytes("UTF-8"));
			parser.setInput(bin, "UTF-8");

			int type = parser.getEventType();
			while(type != XmlPullParser.END_DOCUMENT) {
				switch(type) {
				case XmlPullParser.START_TAG:
					if("is_success".equals(parser.getName())) {
						// Moves onto the element's text. For an empty element, the next event is
						// END_TAG, whose getText() is null, so the field stays null.
						parser.next();
						
						if(!"T".equals(parser.getText())) {
							// This early return skips setting isParsed, so fields read before this
							// point stay filled but the profile still counts as unparsed.
							return;			//不等于T退出
						}
					} else if("mob_pay_ability_level".equals(parser.getName())) {
						parser.next();
						mob_pay_ability_level = parser.getText();
					} else if("pay_flag".equals(parser.getName())) {
						parser.next();
						pay_flag = parser.getText();
					} else if("pay_kj_flag".equals(parser.getName())) {
						parser.next();
						pay_kj_flag = parser.getText();
					} else if("pay_suc_amt_game_6_m_sum_level".equals(parser.getName())) {
						parser.next();
						pay_suc_amt_game_6_m_sum_level = parser.getText();
					} else if("pay_suc_cnt_game_6_m_flag".equals(parser.getName())) {
						parser.next();
						pay_suc_cnt_game_6_m_flag = parser.getText();
					} else if("pay_suc_cnt_game_6_m_sum_level".equals(parser.getName())) {
						parser.next();
						pay_suc_cnt_game_6_m_sum_level = parser.getText();
					} else if("sign_kj_flag".equals(parser.getName())) {
						parser.next();
						sign_kj_flag = parser.getText();
					} else if("trd_sy_user_flag".equals(parser.getName())) {
						parser.next();
						trd_sy_user_flag = parser.getText();
					}
					break;
				default:
					break;
				}
				
				// Tags not listed above, and all non-start events, are passed over here.
				type = parser.next();
			}
			
			isParsed = true;
		}
	}

	@Override
	public String toString() {
		return "mob_pay_ability_level:" + mob_pay_ability_level +
				"\npay_flag:" + pay_flag +
				"sign_kj_flag:" + sign_kj_flag +
				"\npay_kj_flag:" + pay_kj_flag +
				"\npay_suc_amt_game_6_m_sum_level:" + pay_suc_amt_game_6_m_sum_level +
				"\npay_suc_cnt_game_6_m_flag:" + pay_suc_cnt_game_6_m_flag +
				"\ntrd_sy_user_flag:" + trd_sy_user_flag +
				"\npay_suc_cnt_game_6_m_sum_level:" + pay_suc_cnt_game_6_m_sum_level;
	}
}
