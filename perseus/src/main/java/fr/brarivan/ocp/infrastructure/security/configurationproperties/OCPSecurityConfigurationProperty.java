/*
 * Binds the ocp.security configuration properties into an immutable record of five header policy
 * strings, and fills any property left unset with a built-in default through the compact
 * constructor. Spring Boot builds the record through its constructor, so a missing property
 * arrives as null and is replaced before the record's fields are assigned. A value that is set is
 * kept exactly as given.
 */
package fr.brarivan.ocp.infrastructure.security.configurationproperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ocp.security")
public record OCPSecurityConfigurationProperty(
        String referrerPolicy,
        String permissionsPolicy,
        String crossOriginEmbedderPolicy,
        String crossOriginOpenerPolicy,
        String crossOriginResourcePolicy) {

    public static final String DEFAULT_REFERRER_POLICY = "same-origin";

    /**
     * The trailing backslash ends each text-block line without a newline, and the closing
     * delimiter sits at the content's indentation. The whole block therefore becomes one
     * comma-separated line with no leading spaces and no final newline, such as
     * accelerometer=(),ambient-light-sensor=(),... In Permissions-Policy syntax, an empty
     * allowlist () grants the feature to no origin.
     */
    public static final String DEFAULT_PERMISSIONS_POLICY = """
            accelerometer=(),\
            ambient-light-sensor=(),\
            aria-notify=(),\
            autoplay=(),\
            bluetooth=(),\
            camera=(),\
            captured-surface-control=(),\
            ch-ua-high-entropy-values=(),\
            compute-pressure=(),\
            cross-origin-isolated=(),\
            deferred-fetch=(),\
            deferred-fetch-minimal=(),\
            display-capture=(),\
            encrypted-media=(),\
            fullscreen=(),\
            gamepad=(),\
            geolocation=(),\
            gyroscope=(),\
            hid=(),\
            identity-credentials-get=(),\
            idle-detection=(),\
            local-fonts=(),\
            local-network=(),\
            local-network-access=(),\
            loopback-network=(),\
            magnetometer=(),\
            microphone=(),\
            midi=(),\
            on-device-speech-recognition=(),\
            otp-credentials=(),\
            payment=(),\
            picture-in-picture=(),\
            private-state-token-issuance=(),\
            private-state-token-redemption=(),\
            publickey-credentials-create=(),\
            publickey-credentials-get=(),\
            screen-wake-lock=(),\
            serial=(),\
            storage-access=(),\
            summarizer=(),\
            usb=(),\
            web-share=(),\
            window-management=(),\
            xr-spatial-tracking=()\
            """;

    public static final String DEFAULT_CROSS_ORIGIN_EMBEDDER_POLICY = "require-corp";

    public static final String DEFAULT_CROSS_ORIGIN_OPENER_POLICY = "same-origin";

    public static final String DEFAULT_CROSS_ORIGIN_RESOURCE_POLICY = "same-origin";

    /**
     * Each reassignment changes the constructor parameter, which Java then copies into the field.
     * Only null is replaced, and non-null values pass through untouched.
     */
    public OCPSecurityConfigurationProperty {
        if (referrerPolicy == null) {
            referrerPolicy = DEFAULT_REFERRER_POLICY;
        }
        if (permissionsPolicy == null) {
            permissionsPolicy = DEFAULT_PERMISSIONS_POLICY;
        }
        if (crossOriginEmbedderPolicy == null) {
            crossOriginEmbedderPolicy = DEFAULT_CROSS_ORIGIN_EMBEDDER_POLICY;
        }
        if (crossOriginOpenerPolicy == null) {
            crossOriginOpenerPolicy = DEFAULT_CROSS_ORIGIN_OPENER_POLICY;
        }
        if (crossOriginResourcePolicy == null) {
            crossOriginResourcePolicy = DEFAULT_CROSS_ORIGIN_RESOURCE_POLICY;
        }
    }
}
