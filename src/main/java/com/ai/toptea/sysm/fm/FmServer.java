package com.ai.toptea.sysm.fm;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动故障管理模块: loads sysm-fm-context.xml and keeps the module running until the process is
 * stopped.
 */
public class FmServer {

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("sysm-fm-context.xml");
		context.registerShutdownHook();
		Thread.currentThread().join();
	}
}
