// Stand-in for the framework's security info provider: AmqpClient only hands it on.
package com.tridium.nre.security;

public interface ISecurityInfoProvider
{
}
