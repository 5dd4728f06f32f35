/*
 * Reads the persons held by perview from its /persons endpoint, over the shared RestTemplate.
 */
package de.beldefen.sp.api;

import de.beldefen.sp.dto.PersonDto;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class PerviewApiClient {

    @Autowired
    private RestTemplate restTemplate;

    @Value("${perview.url}")
    private String perviewUrl;

    /**
     * perview's active persons.
     */
    public List<PersonDto> fetchExistingActivePerviewPersons() {
        // The JSON answer is an array, so it is read as PersonDto[]; Arrays.asList gives a
        // fixed-size list, so add and remove on it throw.
        return Arrays.asList(restTemplate.getForObject(perviewUrl + "/persons", PersonDto[].class));
    }
}
