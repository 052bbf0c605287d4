package com.lanveria.entity.counter;

/**
 * 统计接口
 */
public interface ICounter {

	/**
	 * 统计装机量
	 */
	public void countInstallInfo();
}
