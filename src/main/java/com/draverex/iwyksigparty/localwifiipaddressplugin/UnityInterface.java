/*
 * Finds whether the device is on Wi-Fi or Ethernet and, if so, picks one local IPv4 address from
 * the device's network interfaces. GetLocalWifiIPAddress first calls GetConnectedToWifi, which
 * asks ConnectivityManager for all networks and accepts any connected Wi-Fi or Ethernet one. It
 * then scans the interfaces over up to six passes that move from name-filtered, stricter address
 * rules to looser ones, stopping at the first round that yields an address. SetWifiNetInterface
 * binds the process to Wi-Fi networks, and every message goes through DebugLog, which stays silent
 * until SetLogEnabled(true) sets the shared log flag.
 */
package com.draverex.iwyksigparty.localwifiipaddressplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UnityInterface 
{
	public static String ipString = "";
	static String NEWLINE = "\n";
	public static final String TAG = "LocalWifiIpAddressPlugin";
	/**
	 * Shared by every DebugLog call; false by default, so nothing is written to Logcat.
	 */
	public static boolean log = false;
	
	public static String ConnectionInfo(Activity mainActivity)
	{
		WifiManager wifiMgr = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE); 
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		String results;
		if (wifiInfo == null)
		{
			results = "Connection Info is NULL";
		}
		else
		{
			// Builds three newline-terminated lines: a heading, then the BSSID and SSID as
			// WifiInfo reports them.
			results = "Connection Info - " + NEWLINE;
			results += "BSSID: " + wifiInfo.getBSSID() + NEWLINE;
			results += "SSID: " + wifiInfo.getSSID() + NEWLINE;
		}
		
		return results;
	}
	
	public static boolean GetConnectedToWifi(Activity mainActivity)
	{
		boolean found = false;
		
		ConnectivityManager mgr = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);	
		int versionNumber = Build.VERSION.SDK_INT;
			
	    // Below Lollipop the older getAllNetworkInfo list is used; from Lollipop on each Network
	    // is turned into its NetworkInfo.
	    if (versionNumber < Build.VERSION_CODES.LOLLIPOP)
	    {
			NetworkInfo[] networks = mgr.getAllNetworkInfo();
			
			// The loop does not stop at the first match; found only ever changes from false to
			// true, so any one connected Wi-Fi or Ethernet network is enough.
			for (int i = 0; i < networks.length; i++)
			{
				NetworkInfo currentInfo = networks[i];
				boolean wifiFound = CheckNetInfo(currentInfo);	
				if(wifiFound)
				{
					found = true;
				}
			}
	    }
	    else
	    {		
			Network[] networks = mgr.getAllNetworks();
			
			for (int i = 0; i < networks.length; i++)
			{
				Network currentNet = networks[i];
				
				// getNetworkInfo can return null for a network that went away after
				// getAllNetworks; CheckNetInfo treats null as not connected.
				NetworkInfo currentInfo = mgr.getNetworkInfo(currentNet);
				boolean wifiFound = CheckNetInfo(currentInfo);
				if (wifiFound)
				{
					found = true;
				}
			}
	    }
		    
		DebugLog("Connected to wifi test : " + found);
		
		return found;
		
	}
	
	static boolean CheckNetInfo(NetworkInfo netInfo)
	{
		// Ethernet counts as well as Wi-Fi, and only the CONNECTED state qualifies, so a network
		// that is still connecting returns false.
		if ( netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && netInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			return true;
		}	
		
		return false; 
	}
	
	 /**
	  * Returns null when no Wi-Fi or Ethernet network is connected, when the interface list is
	  * null, or when an exception is thrown; returns an empty string when the scan finds nothing
	  * usable; otherwise the chosen IPv4 address in dotted form.
	  */
	 public static String GetLocalWifiIPAddress(Activity mainActivity) 
	 {				
		 DebugLog("Android - Get Local wifi IP address");

		 boolean found = GetConnectedToWifi(mainActivity);		
         if (!found)
         {
        	 DebugLog("Failed to get ip - not connected to wifi");
        	 return null;
         }
         
         String ip = null;
         try {
             String ipAddress = null;
             boolean foundSiteLocalAddress = false;
             // Interface name prefixes, tried in this order
             String[] interfaceNames = new String[] {"eth", "wlan", "radio" };
             // Because the result check runs after each prefix round, a usable address on an eth
             // interface wins over wlan and radio ones, and a hit on pass 0 under any prefix wins
             // over every later pass.
             interfaceLoop:
             for (int pass = 0; pass < 6; ++pass)
             {
            	 interfaceNamesLoop:
            	 for (int namesIndex = 0; namesIndex < interfaceNames.length; ++namesIndex)
            	 {
            		 if ( pass > 2 && namesIndex > 0 ) // passes 3 to 5 ignore interface names, so one round is enough
            		 {
            			 break interfaceNamesLoop;
            		 }
            		     	 
            		 String interfaceNameStart = interfaceNames[namesIndex];
            		 DebugLog("Pass %d: interface name pattern %s", pass, interfaceNameStart);
            		        		 
	                 // The interface list is fetched again for every round because an Enumeration
	                 // can be walked only once.
	                 Enumeration<NetworkInterface> enumnet = NetworkInterface.getNetworkInterfaces();
	                 if (enumnet == null)
	                 {
	                	 DebugLog("null enum net... exit");
	                	 return null;
	                 }  
	                 
	                 netInterfaceLoop:
	                 while (enumnet != null && enumnet.hasMoreElements()) 
	                 {              
	                	 NetworkInterface netinterface = enumnet.nextElement();
	                	 if (netinterface == null)
	                	 {
	                		 DebugLog("null inetaddress");
	                		 continue netInterfaceLoop;
	                	 }
	                	 String name = netinterface.getName();

	                	 // Passes 0 to 2 only consider interfaces whose name starts with the current pattern;
	                	 // passes 3 to 5 consider every interface
	                	 if ( pass == 0 || pass == 1 || pass == 2 )
	                	 {
	                		 // Prefix matching lets eth0 and eth1 both match eth, while an
	                		 // interface such as rmnet0 is only seen on passes 3 to 5.
	                		 if ( !name.startsWith(interfaceNameStart) )
	                		 {
	                			 DebugLog("reject interface %s on pass %d because of name", name, pass);
	                			 continue netInterfaceLoop;
	                		 }
	                	 }
	                	            		 
	                     Enumeration<InetAddress> enumip = netinterface.getInetAddresses();
	                     inetAddressLoop:
	                     while (enumip != null && enumip.hasMoreElements()) 
	                     {   	                    	 
	                    	 InetAddress inetAddress = enumip.nextElement();
	                    	 
	                    	 if (inetAddress == null)
	                    	 {
	                    		 DebugLog("null inetaddress");
	                    		 continue inetAddressLoop;
	                    	 }

	                    	 if( inetAddress.isLoopbackAddress() )
	                    	 {
	                    		 DebugLog("Rejecting loopback address");
	                    		 continue inetAddressLoop;
	                    	 }
	            
	                         String hostAddress = inetAddress.getHostAddress();

	                         // An exact class comparison, so only Inet4Address objects go on to
	                         // the address rules; IPv6 addresses are logged and skipped.
	                         if ( inetAddress.getClass() == Inet4Address.class )
	                         {	                        	 
	                        	 DebugLog("appears to be IPv4 address: %s", hostAddress);
	                        	 boolean isAnyLocalAddress = inetAddress.isAnyLocalAddress();
	                        	 boolean isLinkLocalAddress = inetAddress.isLinkLocalAddress(); // link local addresses are ignored in favor of site local addresses
	                        	 boolean isProtectedAddress = IsIpProtected(hostAddress);
	                             boolean isSiteLocalAddress = inetAddress.isSiteLocalAddress(); // favored over link local addresses            	 
	                             
	                             DebugLog("%s getting inetaddress - %s %b %b %b %b", name, hostAddress, isAnyLocalAddress, isLinkLocalAddress, isProtectedAddress, isSiteLocalAddress );

	                             if (isAnyLocalAddress || isProtectedAddress)
	                             {
	                            	 // it's useless, don't consider
	                            	 continue inetAddressLoop;
	                             }
	                            	 
	                             // Passes 0 and 4 take addresses that are not link local,
	                             // passes 1 and 3 take site local addresses,
	                             // passes 2 and 5 take link local addresses
	                             if (	( pass == 0 && !isLinkLocalAddress ) 
	                            		 || ( pass == 1 && isSiteLocalAddress ) 
	                            	 	 || ( pass == 2 && isLinkLocalAddress )
	                            	 	 || ( pass == 3 && isSiteLocalAddress )
	                            	 	 || ( pass == 4 && !isLinkLocalAddress )
	                            	 	 || ( pass == 5 && isLinkLocalAddress ))
	                             {
	                            	 if ( ipAddress == null || isSiteLocalAddress && !foundSiteLocalAddress )
		                             {
		                            	// if the first one we found or if it's a site local address while we don't have one yet
		                            	 ipAddress = hostAddress;
		                            	 foundSiteLocalAddress = isSiteLocalAddress;
		                            	 DebugLog("Taking address %s for interface %s on pass %d", ipAddress, name, pass);
		                             }	                                 
	                             }
	                         }
	                         else if (inetAddress.getClass() == Inet6Address.class)
	                         {
	                        	 DebugLog("reject: appears to be IPv6 address: %s", hostAddress);
	                         }
	                         else
	                         {
	                        	 DebugLog("reject: appears to be neither IPv4 address nor IPv6 address: %s", hostAddress);
	                         }			
	                     }	
	                 }           
            	     // Checked after each prefix round, not only after each pass, so the scan
            	     // stops at the earliest round with a result.
            	     if ( ipAddress != null )
            	     {
            	 		break interfaceLoop;
            	 	 }
            	 }
             }
             
             // Reached when all six passes find nothing, giving an empty string; null stays
             // reserved for not connected or failure.
             if (ipAddress == null) // make sure it's not null
             {
            	 ipAddress = "";
             }
             ip = ipAddress;   
                    
        } catch (SocketException ex) {
        	// On any exception ip is still null, so the method returns null.
        	DebugLog("SocketException! %s", ex);
        	DebugLog( "and... %s", ex.getMessage());
        } catch( Exception e ) {
        	DebugLog("Exception! %s", e);
        	if ( e instanceof SocketException )
        	{
        		DebugLog("SocketException! %s", e.getMessage());
        	}
         }
         return ip;
     }
	 
	 private static boolean IsIpProtected(String zIp)
	 {
		 if (zIp.startsWith("192.0.0."))
		 {
			 return true;
		 }
		 return false;
	 }
	
	 public static void SetWifiNetInterface(Activity mainActivity)
	 {
		 int version = android.os.Build.VERSION.SDK_INT;
		 
		 DebugLog("Version detected: %d", version);

		 // Before Lollipop there is no per-network binding, so the method only logs.
		 if( version < Build.VERSION_CODES.LOLLIPOP )
	    {
			DebugLog("Android version low enough that it doesn't matter");

	    }
	    else
	    {
	    	ConnectivityManager mgr = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	Network[] networks = mgr.getAllNetworks();
	    	
	    	DebugLog("Num Networks : %d", networks.length);
			
			// Every Wi-Fi network in the list is bound in turn, and each later call replaces the
			// earlier binding, so with several the last one bound stays in effect.
			for (int i = 0; i < networks.length; i++)
        	{
				Network currentNet = networks[i];
				
				NetworkInfo currentInfo = mgr.getNetworkInfo(currentNet);
				// A network that disconnected after getAllNetworks has no info and is skipped.
				if (currentInfo == null)
				{
					continue;
				}
				
                DebugLog("Network Info :  state - %s     extra info - %s", currentInfo.getState(), currentInfo.getExtraInfo());
                
                if (currentInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                	DebugLog("Wifi Network Detected!");
                	boolean resultBool = true;
                	// Below Marshmallow the static setProcessDefaultNetwork is used, from
                	// Marshmallow on the instance method bindProcessToNetwork; either result is
                	// only logged.
                	if ( version < Build.VERSION_CODES.M)
                	{
                		resultBool = ConnectivityManager.setProcessDefaultNetwork(currentNet);
                		DebugLog("Wifi set process default result succesfful? - %s", resultBool);
                	}
                	else
                	{      	
                		resultBool = mgr.bindProcessToNetwork(currentNet);
                		DebugLog("Wifi binding result succesfful? - %s", resultBool);	
                	}
                	
                }
        	}

	    }

	 }
	    
	 public static void OutputAllWifiInterfaces()
	 {
		 try {
			// Logs every interface, Wi-Fi or not, and only when logging is on; a SocketException
			// is printed and logged.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				
			while (interfaces.hasMoreElements()) 
		    {                        	 
			    NetworkInterface netint = interfaces.nextElement();
				    
			    DebugLog("Net interface: %s ,  %s", netint.getDisplayName(), netint.getName());
		   }
		 } catch (SocketException e) {
			e.printStackTrace();
			DebugLog("FAIL FAIL FAIL");
		}
	 }
	 public static void SetLogEnabled(boolean zLog)
	 {
		 log = zLog;
	 }
	 
	 private static void DebugLog(String zString)
	 {
		 if (log)
		 {
			 Log.d(TAG, zString);
		 }    
	 }
	 
	 /**
	  * A call with only a message and no further arguments resolves to the single-argument
	  * overload, so a % in such a message is not treated as a format.
	  */
	 private static void DebugLog(String zString, Object... args)
	 {
		 String output = String.format(zString, args);
		 DebugLog(output);
	 }
}
