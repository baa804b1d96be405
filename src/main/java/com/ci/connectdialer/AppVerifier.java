/*
 * Checks whether the running app matches one expected build by comparing its label string, version
 * name, version code and a hash of a raw resource against fixed values. isAppAuthorized reads all
 * four values before any comparison, then rejects on the first mismatch in that order. The hash
 * list is consulted only when every earlier check passes. The length of allowedCodes is also used
 * by AuthManager as a default DNS address count.
 */
package com.ci.connectdialer;

import android.content.Context;

import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.ResourceUtils;

public class AppVerifier {
  
  public static final String[] labels = {"a4b}}n*chkmmjr`ififz'ekm", "a7b}}n*chkmmjr`ififz'ekm"};
  public static final int[] allowedCodes = {0};
  private static final String[] knownHashes = new String[]{"6083fff7236c02145a07199b80329b71", "bb6c8b686def6ab38d2ce6e43938b65c", "af7bd8e65b947d9ed1d682dabfb0c254", "e890aea780ae1181b0fd55f840439b30", "f07a2d0742e5b3e39cc9a0d0eeed16f3", "529fb5069dfabfbe62e1b83b2b552df5", ""};
  
  /**
   * labelIndex is a string resource id and signatureIndex is the raw resource id whose hash is
   * compared; the result starts as true and is only ever cleared.
   */
  public static boolean isAppAuthorized(Context context, int labelIndex, int signatureIndex) {
    boolean verified = true;
    String signature = ResourceUtils.hashRawResource(context, signatureIndex);
    String versionName = PhoneUtils.getVersionName(context);
    int versionCode = PhoneUtils.getVersionCode(context);
    String appLabel = context.getString(labelIndex);
    
    // A null label or a null version name is not a mismatch; the check falls through to the next
    // test.
    if (appLabel != null && !appLabel.equals("SAMPLE DIALER") ) {
      verified = false;
    } else if (versionName != null && !versionName.equals("1.4.0")) {
      verified = false;
    } else if(versionCode != 5) {
      verified = false;
    } else {
      boolean allowed = false;
      // The loop has no early exit, so it scans every entry; one match is enough to set allowed.
      for(String hash : knownHashes) {
        if(signature.equals(hash)) {
          allowed = true;
        }
      }
      
      // When isNonStandardDensity returns true, the hash match is ignored, so any signature passes.
      if(!ResourceUtils.isNonStandardDensity(context)) {
        if(!allowed) {
          verified = false;
        }
      }
    }
    return verified;
  }
}
