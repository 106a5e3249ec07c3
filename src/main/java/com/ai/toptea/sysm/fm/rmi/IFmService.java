/*
 * Declares no methods; FmServiceImpl is its only shown implementation.
 */
package com.ai.toptea.sysm.fm.rmi;

public interface IFmService
{
}
