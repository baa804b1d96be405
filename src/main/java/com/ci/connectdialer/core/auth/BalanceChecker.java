/*
 * Fetches the user's balance once the native library supplies a balance URL. An ASCII-only URL is
 * stored, and a background thread requests it with the username in place of "<pin>", formats the
 * number to two decimals and passes it back to the native library. Other text starts a timer that
 * asks for the URL again every two seconds and stops after two requests. The timers and pollCount
 * are guarded by this object's lock, and cancelTimers resets them.
 */
package com.ci.connectdialer.core.auth;

import android.util.Log;

import com.ci.connectdialer.core.ckslib.BalanceListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PrefsHelper;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BalanceChecker implements BalanceListener {

  private int pollCount = 0;
  private Timer pollTimer;
  private Timer fallbackTimer;

  /**
   * Clears pollCount along with the timers, so a new poll starts counting from zero.
   */
  public synchronized void cancelTimers() {
    pollCount = 0;
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer.purge();
      pollTimer = null;
    }
    if (fallbackTimer != null) {
      fallbackTimer.cancel();
      fallbackTimer.purge();
      fallbackTimer = null;
    }
  }

  @Override
  public void onBalanceURLRequestTimeout() {
  }

  @Override
  public synchronized void onBalanceUrlResponse(String result) {
    cancelTimers();
    // The pattern requires every character to be ASCII, and an empty string also counts as ASCII.
    if (!result.matches("\\A\\p{ASCII}*\\z")) {
      pollTimer = new Timer();
      // The first request runs at once and the next 2000 ms later. pollCount reaches 2 on the
      // second run, so the poll stops after two requests.
      pollTimer.scheduleAtFixedRate(new BalancePollTask(), 0, 2000);
    } else {
      PrefsHelper.putString(CksTabService.getInstance(), AppSettings.dialerBalanceUrlKey, result);
      new BalanceRequestThread().start();
    }
  }

  private class BalancePollTask extends TimerTask {

    @Override
    public void run() {
      // The request is made outside the lock, and the count is updated under it.
      CksNativeLibrary.getInstance().RequestBalanceUrl();
      synchronized (BalanceChecker.this) {
        pollCount++;
        if (pollCount >= 2 && pollTimer != null) {
          cancelTimers();
        }
      }
    }
  }

  private class BalanceRequestThread extends Thread {
    
    @Override
    public void run() {
      String balanceUrl = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.dialerBalanceUrlKey, AppSettings.cachedDialerVersion);
      String username = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.usernameKey, "");
      String balance = "";
      // A request is made only when the URL contains "<pin>" and a username is stored. Example:
      // "x<pin>y" with username "77" becomes "x77y".
      if (balanceUrl != null && balanceUrl.contains("<pin>") && !username.equals("")) {
        balanceUrl = balanceUrl.replace("<pin>", username);
        try {
          balance = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(balanceUrl)).getEntity());
          // Only responses shorter than 20 characters are used. The first number is taken, so
          // "Bal: 12.5" gives "12.5" and then "12.50", with the decimal sign of the default
          // locale. If no number is found, parsing the whole text throws, and the error is only
          // logged, so no balance is sent.
          if (balance != null && balance.length() < 20) {
            final Pattern regex = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
            Matcher regexMatcher = regex.matcher(balance);
            if (regexMatcher.find()){
              balance = regexMatcher.group();
            }
            double balanceDouble = Double.parseDouble(balance);
            DecimalFormat df = new DecimalFormat("0.00");
            balance = df.format(balanceDouble);
            CksNativeLibrary.getInstance().receivedBalance(balance);
          }
        } catch (Exception e) {
          Log.e("", e.toString());
        }
      }
    }
  }
}
