package de.beldefen.sp.api;

import generated.Mitarbeiter.Daten;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class SPDataReadApi {

    @Autowired
    private RestTemplate restTemplate;

    @Value("${spdata.url}")
    private String spdataUrl;

    /**
     * Reads all employees from SP-Data; the XML answer is unmarshalled by JAXB.
     */
    public Daten getMitarbeiter() {
        return restTemplate.getForObject(spdataUrl, Daten.class);
    }
}
