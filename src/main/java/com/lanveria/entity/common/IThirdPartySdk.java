/*
 * Contract for third-party SDK calls, each taking two strings and returning an int.
 */
package com.lanveria.entity.common;

/**
 * 第三方接口
 * 
 */
public interface IThirdPartySdk {
	int login(String map,String fun);
	int share(String map,String fun);
	int pay(String map,String fun);
	int logout(String map,String fun);
	int freunde(String map,String fun);
}
