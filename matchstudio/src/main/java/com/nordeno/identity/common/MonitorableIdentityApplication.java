/*
 * Serves GET /rs/health on any controller that implements this interface. The default method
 * returns whatever AppVersion the implementor stores through the getter and setter it must supply.
 */
package com.nordeno.identity.common;

import com.nordeno.identity.common.beans.AppVersion;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public interface MonitorableIdentityApplication {

    AppVersion getAppVersion();

    void setAppVersion(AppVersion appVersion);

    @RequestMapping(value = "/rs/health", method = RequestMethod.GET)
    default AppVersion appVersionHealthCheck() {
        return getAppVersion();
    }

}
