package com.tencent.httpproxy;

import android.content.Context;

import com.tencent.httpproxy.api.HttpParam;
import com.tencent.httpproxy.api.ProxyComponent;
import com.tencent.httpproxy.facade.ProxyInitializer;

import java.util.ArrayList;
import java.util.List;

/**

 * 组件管理
 * 
 */
public class ComponentManager implements ProxyComponent {

    private final String componentName = "ComponentManager";
    private ProxyEngine facade = null;
    
    private boolean initialized = false;
    

    public ComponentManager() {
        // Static proxy setup must run before the manager instance is fetched.
        if (ProxyInitializer.isInitialized() == false) {
            ProxyInitializer.init2();
        }

        facade = ProxyManager.getInstance();
    }

    @Override
    public void setUserData(List<HttpParam> userData) {
        facade.setUserData(userData);
    }

    @Override
    public void setVipState(boolean state) {
        // The VIP flag is sent as the string "1" or "0" under the key qq_is_vip.
        String sz_isvip = "0";
        if (state) {
            sz_isvip = "1";
        } else {
            sz_isvip = "0";
        }
        HttpParam prm = new HttpParam(1, "qq_is_vip", sz_isvip);
        ArrayList<HttpParam> liParam = new ArrayList<HttpParam>();
        liParam.add(prm);
        this.setUserData(liParam);
        
    }

    @Override
    public void setCookie(String logiStr) {
        facade.setCookie(logiStr);
    }

    @Override
    public boolean isP2pLoaded() {
        return ProxyManager.isP2pLoaded();
    }

    @Override
    public synchronized void updateConfig(String referUrl, String playUrl, Context context) {
        ProxyManager.updateConfig(referUrl, playUrl, context);
        
    }

    @Override
    public synchronized String getP2pVersion() {
        return ProxyManager.getP2pVersion();
    }

    @Override
    public int getCKeyVersion() {
        return ProxyManager.getCKeyVersion();
    }

    @Override
    public synchronized String getProxyVersion() {
        return ProxyManager.getProxyVersion();
    }

    @Override
    public synchronized boolean isP2pPlayer() {
        return ProxyManager.isP2pPlayer();
    }

    @Override
    public void pushEvent(int dlnaProtocol, int playTime) {
            // Protocol 5 and 102 broadcast through the manager instance; 101 sends only to the
            // delegate for the current player type, if one exists. Other values are ignored.
            switch (dlnaProtocol) {
                case 5:
                    facade.pushEvent(playTime);
                    break;
                case 101:
                    ProxyEngine offflineFacade = ProxyManager.getFacadeByType(ProxyManager.getPlayerType());
                    if (offflineFacade != null) {
                        offflineFacade.pushEvent(playTime);
                    }
                    break;
                case 102:
                    ProxyManager.getInstance().pushEvent(playTime);
                    break;
                default:
                    break;
            }
    }
    @Override
    public void setOpenApi(String appStr, String openId, String accessToken, String payToken) {
        ProxyManager.getInstance().setOpenApi(appStr, openId, accessToken, payToken);
        
    }
}
