/*
 * Decides whether a numeric ad type can be used on this device, and gives each type a display
 * name. Each supports check first applies the allow and block sets, then a minimum Android API
 * level for certain types. It then looks the type up in its array and, for some types, requires
 * the SDK's view class to load. The sets are static, so allowType affects every later check in the
 * process. The remaining helpers build the display name, the activity label and the configuration
 * request URL.
 */
package com.calvinor.android.kit.ad.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.calvinor.android.common.AbsApplication;

import java.util.HashSet;
import java.util.Set;

public final class AdUtils {

    /**
     * Only type 1 is listed, so supportsBanner can return true only for 1. Likewise
     * supportsInterstitial can return true only for 201, and the empty native array makes
     * supportsNative always false.
     */
    public static final int[] bannerTypes = {
        1
        };
    public static final int[] nativeTypes = new int[0];
    public static final int[] interstitialTypes = {
        201
        };
    
    private static Set<Integer> blockedTypes = new HashSet<Integer>();
    private static Set<Integer> allowedTypes = new HashSet<Integer>();
    private static double lastValue = -1.0D;
    
    
    /**
     * Class.forName also initializes the class. Catching Throwable means that link errors, as well
     * as ClassNotFoundException, count as the class being absent.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }    
    
    // With an allow list set only listed types pass; otherwise all but blocked ones do.
    private static boolean isAllowed(int type) {
        // For example, after allowType(1), type 1 passes and every other type fails, whatever the
        // block set holds.
        if (allowedTypes.size() == 0) {
            return !blockedTypes.contains(Integer.valueOf(type));
        } else {
            return allowedTypes.contains(Integer.valueOf(type));
        }
    }

    public static boolean supportsInterstitial(int type) {
        if (!isAllowed(type)) {
            return false;
        }        
        int sdk = Build.VERSION.SDK_INT;
        // For example, type 201 on API level 8 is rejected here, before any class lookup.
        if ((type == 202 && sdk < 7) || (type == 201 && sdk < 9) || (type == 204 && sdk < 8)) {
            return false;
        }    
        for (int aType : interstitialTypes) {
            if (aType == type) {
                if (type == 201) {
                    return classExists("com.google.android.gms.ads.AdView");
                } else if (type == 203) {
                    return classExists("com.baidu.mobads.AdView");
                } else if (type == 204) {
                    return classExists("com.qq.e.ads.banner.BannerView");
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean supportsNative(int type) {
        if (!isAllowed(type)) {
            return false;
        }        
        if (Build.VERSION.SDK_INT < 7) {
            return false;
        }
        for (int nativeType : nativeTypes) {
            if (nativeType == type) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean supportsBanner(int type) {
        if (!isAllowed(type)) {
            return false;
        }     
        
        int sdk = Build.VERSION.SDK_INT;
        // For example, type 1 fails here on API level 8. On level 9 or higher it then depends on
        // the AdView class being present.
        if ((type == 7 && sdk < 11) || (type == 13 && sdk < 7) || (type == 1 && sdk < 9) || (type == 3 && sdk < 7)
                || (type == 14 && sdk < 7) || (type == 12 && sdk < 9) || (type == 15 && sdk < 10) || (type == 16 && sdk < 8)) {
            return false;
        }
        for (int aType : bannerTypes) {
            if (aType == type) {
                if (type == 1) {
                    return classExists("com.google.android.gms.ads.AdView");
                } else if (type == 7) {
                    return classExists("com.baidu.mobads.AdView");
                } else if (type == 16) {
                    return classExists("com.qq.e.ads.banner.BannerView");
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean isTrackedType(int type) {
        // A membership test against the fixed set 1, 2, 4, 6, 9, 10, 11, 12 and 14.
        return type == 2 || type == 4 || type == 1  || type == 6 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14;
    }

    public static void allowType(int type) {
        // The int is boxed to Integer, which matches the Integer.valueOf lookups in isAllowed.
        allowedTypes.add(type);
    }
    
    public static String getActivityName(Activity activity) {
        // The short class name drops the package prefix when it matches the app's package, for
        // example ".MainActivity".
        return activity.getComponentName().getShortClassName();
    }

    public static String typeName(int type) {
        switch (type) {
        case 1:
            return "Admob";
            
        case 2:
            return "Wiyun";
            
        case 3:
            return "Madhouse";

        case 4:
            return "Youmi";

        case 5:
            return "AdChina";

        case 6:
            return "Domob";

        case 7:
            return "Baidu";
            
        case 8:
            return "AdWo";

        case 9:
            return "UMeng";

        case 10:
            return "MobWin";

        case 11:
            return "Youmi3";

        case 12:
            return "MobiSage";

        case 13:
            return "InMobi";

        case 14:
            return "WQ";

        case 15:
            return "millennialmedia";

        case 16:
            return "GDT";

        case 101:
            return "Custom";

        case 102:
            return "Generic";

        case 103:
            return "Event";

        case 201:
            return "Admob_Interstial";

        case 202:
            return "InMobi_Interstial";

        case 204:
            return "GDT_Interstial";

        case 203:
            return "Baidu_Interstial";

        case 302:
            return "InMobi_native";

        // This includes type 0, the AdRation default.
        default:
            return "Unknown";
        }
    }


    public static String buildRequestUrl(Context context, String adWhirlKey) {
        AbsApplication app = (AbsApplication) context.getApplicationContext();
        // The key is inserted as given, followed by a fixed version parameter of 2001 and the
        // application's own query string. For example, key "k" yields host +
        // "/whirl?appid=k&whirlver=2001&" + params. The context must belong to an application that
        // extends AbsApplication.
        String url = app.serverConfig.host + "/whirl?appid=" + adWhirlKey + "&whirlver=2001&" + app.getQueryParams();
        return url;
    }

}
