package com.icbc.mpos.api.model;

public enum AppMode {
	POS, //POS模式
	MIS, //MIS模式
	/**
	 * NONE marks an unknown mode, not a third working mode.
	 */
	NONE //未知模式
}
