/*
 * Implements the proxy component API by making sure ProxyInitializer has run and then forwarding
 * calls to the engine from ProxyManager.getInstance() or to ProxyManager's static methods. The
 * engine is fetched once in the constructor and reused, though pushEvent and setOpenApi may fetch
 * the instance again.
 */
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
        // Initializing here ensures ProxyManager is set up before its instance is taken on the
        // next line.
        if (ProxyInitializer.isInitialized() == false) {
            ProxyInitializer.init();
        }

        facade = ProxyManager.getInstance();
    }

    @Override
    public void setUserData(List<HttpParam> userData) {
        facade.setUserData(userData);
    }

    @Override
    public void setVipState(boolean state) {
        String vipFlag = "0";
        if (state) {
            vipFlag = "1";
        } else {
            vipFlag = "0";
        }
        // VIP state becomes one user-data parameter of type 1 named qq_is_vip, valued "1" or "0",
        // and is sent through setUserData like any other user data.
        HttpParam param = new HttpParam(1, "qq_is_vip", vipFlag);
        ArrayList<HttpParam> params = new ArrayList<HttpParam>();
        params.add(param);
        this.setUserData(params);
        
    }

    @Override
    public void setCookie(String cookie) {
        facade.setCookie(cookie);
    }

    @Override
    public boolean isP2pLoaded() {
        return ProxyManager.isP2pLoaded();
    }

    @Override
    public synchronized void updateConfig(String serverConfig, String localConfig, Context context) {
        ProxyManager.updateConfig(serverConfig, localConfig, context);
        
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
    public void pushEvent(int protocol, int event) {
            // Protocol 5 goes to the engine cached at construction. 101 goes to the delegate for
            // ProxyManager's current player type and is dropped if there is none. 102 goes to a
            // freshly fetched ProxyManager instance. All other protocols are ignored.
            switch (protocol) {
                case 5:
                    facade.pushEvent(event);
                    break;
                case 101:
                    ProxyEngine currentFacade = ProxyManager.getFacadeByType(ProxyManager.getPlayerType());
                    if (currentFacade != null) {
                        currentFacade.pushEvent(event);
                    }
                    break;
                case 102:
                    ProxyManager.getInstance().pushEvent(event);
                    break;
                default:
                    break;
            }
    }
    @Override
    public void setOpenApi(String openId, String openKey, String via, String pf) {
        ProxyManager.getInstance().setOpenApi(openId, openKey, via, pf);
        
    }
}
