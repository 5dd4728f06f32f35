package de.beldefen.sp.api;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The default mandator, given to a new SP-Data employee whose person has no Mandantennummer.
 */
@Component
public class MandantenConfig {

    @Value("${mandant.default.enabled:false}")
    private boolean useDefaultMandator;

    @Value("${mandant.default.id:}")
    private String id;

    @Value("${mandant.default.nummer:}")
    private String nummer;

    public boolean isUseDefaultMandator() {
        return useDefaultMandator;
    }

    public String getId() {
        return id;
    }

    public String getNummer() {
        return nummer;
    }
}
