package de.beldefen.sp.api;

import de.beldefen.sp.dto.PersonDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class PerviewApi {

    @Autowired
    private RestTemplate restTemplate;

    @Value("${perview.url}")
    private String perviewUrl;

    /**
     * Creates or replaces the person of p's id: perview answers 201 CREATED for a new id, 200 OK
     * where it replaced a person.
     */
    public ResponseEntity<PersonDto> postPerviewPerson(PersonDto p) {
        return restTemplate.postForEntity(perviewUrl + "/persons", p, PersonDto.class);
    }
}
