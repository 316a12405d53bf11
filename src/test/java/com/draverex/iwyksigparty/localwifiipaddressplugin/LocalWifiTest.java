/*
 * Checks the Wi-Fi plug-in's static queries against networks and Wi-Fi state set up through
 * AndroidHost and Robolectric shadows. Each test first shapes the ConnectivityManager or
 * WifiManager of a fresh player activity. It then calls UnityInterface and checks the answer, the
 * process's bound network or the log.
 */
package com.draverex.iwyksigparty.localwifiipaddressplugin;

import static android.net.ConnectivityManager.*;
import static android.net.NetworkInfo.State.*;
import static com.draverex.iwyksigparty.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocalWifiTest
{
    private final Activity player = playerActivity();

    @Test
    public void connectionInfoNamesTheWifiNetwork()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWifi");
        shadowOf(info).setBSSID("02:00:00:aa:bb:cc");
        shadowOf(player.getSystemService(WifiManager.class)).setConnectionInfo(info);

        String text = UnityInterface.ConnectionInfo(player);
        assertTrue(text, text.contains("BSSID: 02:00:00:aa:bb:cc\n"));
        // The SSID is expected wrapped in double quotes, while the BSSID appears bare.
        assertTrue(text, text.contains("SSID: \"HomeWifi\"\n"));
    }

    @Test
    public void connectedOnlyThroughAConnectedWifiOrEthernetNetwork()
    {
        // Each case leaves a single network on the device: Wi-Fi and Ethernet count only while
        // connected, and mobile never counts.
        setOnlyNetwork(player, TYPE_WIFI, CONNECTED);
        assertTrue(UnityInterface.GetConnectedToWifi(player));
        setOnlyNetwork(player, TYPE_ETHERNET, CONNECTED);
        assertTrue(UnityInterface.GetConnectedToWifi(player));
        setOnlyNetwork(player, TYPE_MOBILE, CONNECTED);
        assertFalse(UnityInterface.GetConnectedToWifi(player));
        setOnlyNetwork(player, TYPE_WIFI, DISCONNECTED);
        assertFalse(UnityInterface.GetConnectedToWifi(player));
    }

    @Test
    public void localIpAddressIsNullOfflineElseOneOfThisMachinesIpv4Addresses() throws Exception
    {
        // With the only network disconnected, the answer is null rather than an empty string.
        setOnlyNetwork(player, TYPE_WIFI, DISCONNECTED);
        assertNull(UnityInterface.GetLocalWifiIPAddress(player));

        // The address may come from any real interface of the machine running the test, so every
        // non-loopback IPv4 address is collected, except those starting with 192.0.0.
        Set<String> candidates = new HashSet<>();
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InetAddress address : Collections.list(face.getInetAddresses()))
            {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.getHostAddress().startsWith("192.0.0."))
                {
                    candidates.add(address.getHostAddress());
                }
            }
        }
        setOnlyNetwork(player, TYPE_WIFI, CONNECTED);
        String ip = UnityInterface.GetLocalWifiIPAddress(player);
        // On a machine with no such address an empty string is expected; otherwise the answer must
        // be one of the collected addresses.
        assertTrue(ip + " not in " + candidates, candidates.isEmpty() ? ip.isEmpty() : candidates.contains(ip));
    }

    @Test
    public void bindsTheProcessToTheWifiNetwork()
    {
        setOnlyNetwork(player, TYPE_MOBILE, CONNECTED);
        // Worked case: network 1 is mobile, 2 is Wi-Fi and 3 has no info, so only 2 qualifies and
        // the process must be bound to it.
        Network wifi = addNetwork(player, 2, TYPE_WIFI, CONNECTED);
        // A network that went away after getAllNetworks has no info any more.
        shadowOf(player.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(3), null);

        UnityInterface.SetWifiNetInterface(player);
        assertEquals(wifi, player.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
    }

    @Test
    public void listsTheInterfacesOnlyWhileLoggingIsEnabled() throws Exception
    {
        UnityInterface.SetLogEnabled(false);
        UnityInterface.OutputAllWifiInterfaces();
        // With logging off, nothing is written under the plug-in's tag.
        assertTrue(ShadowLog.getLogsForTag(UnityInterface.TAG).isEmpty());

        UnityInterface.SetLogEnabled(true);
        UnityInterface.OutputAllWifiInterfaces();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityInterface.TAG);
        List<NetworkInterface> faces = Collections.list(NetworkInterface.getNetworkInterfaces());
        // One log line is expected per network interface, in the order NetworkInterface lists
        // them, and the first ends with a space and that interface's name.
        assertEquals(faces.size(), logs.size());
        assertTrue(logs.get(0).msg.endsWith(" " + faces.get(0).getName()));
        // Logging is switched by a static call, so it is turned off again so that later tests in
        // the same JVM start with it off.
        UnityInterface.SetLogEnabled(false);
    }
}
