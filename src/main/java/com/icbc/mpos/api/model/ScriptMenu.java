/*
 * Parses a comma-separated script menu string into MenuItem entries, each made of a four-character
 * transaction code followed by its menu name. Only the static create factory builds an instance.
 * It returns null rather than throwing when the text is null, empty or cannot be split this way,
 * and toString gives back the original text.
 */
package com.icbc.mpos.api.model;

import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 特销脚本菜单
 * 
 *
 */
public class ScriptMenu implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 脚本全数据
	 */
	private String script;
	
	private List<MenuItem> menus;
	
	
	private ScriptMenu(String script) throws Exception{
		this.script = script;
		menus =new ArrayList<MenuItem>();
		
		String[] entries = script.split(",");
		
		for(String entry : entries){
			MenuItem item = new MenuItem();
			// For example, the entry "0101Sale" gives code "0101" and name "Sale". An entry
			// shorter than four characters, including the empty one between two adjacent commas,
			// throws here and makes create return null.
			item.setTransCode(entry.substring(0, 4));
			item.setMenuName(entry.substring(4));
			menus.add(item);
		}
	}
	
	@Override
	public String toString() {
		return script;
	}
	
	public List<MenuItem> getMenus() {
		return menus;
	}

	/**
	 * This replaces only the list; toString still returns the text that was parsed at creation.
	 */
	public void setMenus(List<MenuItem> menus) {
		this.menus = menus;
	}




	/**
	 * 构造脚本菜单
	 * @param script
	 * @return
	 */
	public static ScriptMenu create(String script){
		ScriptMenu menu = null;
		if (script != null && !"".equals(script)) {
			DebugHelper.fwh("特色脚本菜单："+script);
			try {
				menu =  new ScriptMenu(script);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return menu;
	}
	/**
	 * 菜单选项
	 *
	 *
	 */
	public static class MenuItem implements Serializable{
		private static final long serialVersionUID = 1L;
		private String transCode;
		private String menuName;
		public String getTransCode() {
			return transCode;
		}
		public void setTransCode(String transCode) {
			this.transCode = transCode;
		}
		public String getMenuName() {
			return menuName;
		}
		public void setMenuName(String menuName) {
			this.menuName = menuName;
		}

		
	}
	
}
