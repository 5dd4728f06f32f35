/*
 * Checks SPDataUtils, which converts between PersonDto and SP-Data's Daten.Mitarbeiter. The tests
 * cover building an employee from a person and updating it with a dated history, writing and
 * reading employee files, choosing the value current today among dated ones, and the code tables
 * for marital status, denomination and tax class. The bean comes from the Spring context because
 * buildSpdataEmployee is called on an instance; the other helpers are static. Most checks read the
 * same XML file as the import test.
 */
package de.beldefen.sp.schedulers;

import static org.assertj.core.api.Assertions.assertThat;

import de.beldefen.sp.api.PerviewElementNSImpl;
import de.beldefen.sp.dto.AddressDto;
import de.beldefen.sp.dto.Denomination;
import de.beldefen.sp.dto.MaritalStatus;
import de.beldefen.sp.dto.PersonDto;
import de.beldefen.sp.dto.PersonValidFromDto;
import de.beldefen.sp.dto.Sex;
import de.beldefen.sp.dto.TaxBrackets;

import generated.Mitarbeiter.Daten;
import generated.Mitarbeiter.FeldListeTyp;
import generated.Mitarbeiter.FeldTyp;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SPDataUtilsTest {

    /**
     * The scheduler test's file, so both tests rely on the same employees.
     */
    static final String DATA = ImportFromSPDataToPerviewSchedulerTest.DATA;

    @Autowired
    SPDataUtils spDataUtils;

    @BeforeEach
    void keys() {
        // The keys are static, so each test sets them again in case another test changed them.
        PersonDto.customFieldKeySyncId = "syncId";
        PersonDto.customFieldKeyMandantennummer = "Mandantennummer";
    }

    /**
     * Builds an employee from a full person and reads it back, then changes the address and tax
     * class and builds twice more on the same day, checking the dated history.
     */
    @Test
    void buildsAnEmployeeAndUpdatesIt() {
        PersonDto p = new PersonDto();
        p.setSyncId("E-1");
        p.setFirstname("Eva");
        p.setLastname("Berg");
        p.setSex(Sex.FEMALE);
        p.setBirthdate(SPDataUtils.getFormattedDate("19900315"));
        p.setEntrydate(SPDataUtils.getFormattedDate("20240101"));
        p.setTaxBracket(TaxBrackets.IV);
        p.setMaritalStatus(MaritalStatus.MARRIED);
        p.setNumberOfChildrens(2);
        p.setEmail("eva.berg@firma.example");
        p.setPrivateAddress(address("Ringstr. 3", "Berlin"));
        p.setBankAccountIban("DE02120300000000202051");
        p.setMandantennummer("1000");
        p.setCostCenter("4711");
        // An employee with only its sync id, so every field, address and mandator comes from the
        // build.
        Daten.Mitarbeiter m = new Daten.Mitarbeiter();
        m.setSyncid("E-1");

        // The first build passes true and a PersonValidFromDto; the later ones pass false and
        // null.
        spDataUtils.buildSpdataEmployee(m, p, new PersonValidFromDto(), true);

        // Reading back through the PersonDto constructor checks both directions of the mapping at
        // once.
        PersonDto read = new PersonDto(m);
        assertThat(read.toString()).contains("firstname=Eva", "sex=FEMALE", "taxBracket=IV", "maritalStatus=MARRIED", "numberOfChildrens=2",
                "email=eva.berg@firma.example", "street=Ringstr. 3", "bankAccountIban=DE02120300000000202051");
        assertThat(read.getBirthdate()).isEqualTo(p.getBirthdate());
        assertThat(read.getEntrydate()).isEqualTo(p.getEntrydate());
        // With an IBAN set, the first payment type of the salary account is expected to read "1".
        assertThat(m.getGehaltskonto().getZahlungsarten().getZahlungsart().get(0).getValue()).hasToString("1");
        assertThat(SPDataUtils.getCurrentMandator(m).getNummer()).isEqualTo("1000");
        assertThat(SPDataUtils.getCurrentFieldValue("Stammkostenstelle", "nummer", m)).isEqualTo("4711");

        p.setPrivateAddress(address("Seeweg 7", "Potsdam"));
        p.setTaxBracket(TaxBrackets.III);
        spDataUtils.buildSpdataEmployee(m, p, null, false);
        // TaxBrackets.III is stored as its number, so the current Steuerklasse reads "3".
        assertThat(SPDataUtils.getCurrentFieldValue("Steuerklasse", m)).isEqualTo("3");
        // a second change on the same day is current, so an unchanged run adds nothing
        spDataUtils.buildSpdataEmployee(m, p, null, false);

        assertThat(SPDataUtils.getCurrentAddress(m).getStrasse()).isEqualTo("Seeweg 7");
        // There are two addresses: the first build's one, now ended yesterday, and Seeweg 7; the
        // repeated build added no third.
        assertThat(m.getAdressen().getAdresse()).hasSize(2);
        assertThat(m.getAdressen().getAdresse().get(0).getGiltbis())
                .isEqualTo(SPDataUtils.getFormattedDate(DateUtils.addDays(new Date(), -1)));
        // Steuerklasse keeps its history, "4" from the first build and "3" from the change;
        // AnzahlKinder stayed 2 and holds one value, and the unchanged mandator stays one entry.
        assertThat(SPDataUtils.getBaseValues(field("Steuerklasse", m))).containsExactly("4", "3");
        assertThat(SPDataUtils.getBaseValues(field("AnzahlKinder", m))).containsExactly("2");
        assertThat(m.getMandanten().getMandant()).hasSize(1);
    }

    /**
     * Writes two employees chosen by sync id and reads the file back.
     */
    @Test
    void writesEmployeesToAFileAndReadsThemBack(@TempDir Path dir) {
        // toMap throws on a duplicate key, so the file's sync ids must be unique.
        Map<String, Daten.Mitarbeiter> bySyncId = SPDataUtils.readSpDataFromFile(DATA).getMitarbeiter().stream()
                .collect(Collectors.toMap(Daten.Mitarbeiter::getSyncid, Function.identity()));
        String file = dir.resolve("out.xml").toString();

        // The list decides which employees are written and in what order, so C-300 comes first.
        SPDataUtils.writeMitarbeiterToFile(bySyncId, List.of("C-300", "A-100"), file);

        Daten read = SPDataUtils.readSpDataFromFile(file);
        assertThat(read.getVersion()).hasToString("1");
        assertThat(read.getMitarbeiter()).extracting(Daten.Mitarbeiter::getSyncid).containsExactly("C-300", "A-100");
        // Index 1 because of the order written.
        Daten.Mitarbeiter anna = read.getMitarbeiter().get(1);
        assertThat(SPDataUtils.getCurrentFieldValue("Steuerklasse", anna)).isEqualTo("3");
        assertThat(SPDataUtils.getCurrentFieldValue("Stammkostenstelle", "bezeichnung", anna)).isEqualTo("Vertrieb");
        assertThat(SPDataUtils.getCurrentAddress(anna).getLand().getName()).isEqualTo("Deutschland");
    }

    /**
     * With two arguments the value's own text is read; with a third, the text of the named
     * sub-element. null is expected for the third employee's tax class and for the first one's
     * SteuerID.
     */
    @Test
    void currentFieldValueIsTheLatestNotAfterTodayAndReadsSubElements() {
        List<Daten.Mitarbeiter> employees = SPDataUtils.readSpDataFromFile(DATA).getMitarbeiter();
        Daten.Mitarbeiter anna = employees.get(0);
        assertThat(SPDataUtils.getCurrentFieldValue("Steuerklasse", anna)).isEqualTo("3");
        assertThat(SPDataUtils.getCurrentFieldValue("Steuerklasse", employees.get(2))).isNull();
        assertThat(SPDataUtils.getCurrentFieldValue("SteuerID", anna)).isNull();
        assertThat(SPDataUtils.getCurrentFieldValue("Nationalitaet", "NAME", anna)).isEqualTo("deutsch");
        assertThat(SPDataUtils.getCurrentFieldValue("Stammkostenstelle", "nummer", anna)).isEqualTo("4711");
        assertThat(SPDataUtils.getCurrentFieldValue("HROrganisation", anna)).isEqualTo("Vertrieb Sued");
    }

    @Test
    void currentAddressAndMandatorFollowTheirDates() {
        List<Daten.Mitarbeiter> employees = SPDataUtils.readSpDataFromFile(DATA).getMitarbeiter();
        // Of the first employee's addresses, the one with sync id A-ADR-2 is current by its dates.
        assertThat(SPDataUtils.getCurrentAddress(employees.get(0)).getSyncid()).isEqualTo("A-ADR-2");
        // a single address is current whatever its dates
        assertThat(SPDataUtils.getCurrentAddress(employees.get(2)).getSyncid()).isEqualTo("C-ADR-1");
        // The second employee gets null instead of an address.
        assertThat(SPDataUtils.getCurrentAddress(employees.get(1))).isNull();
        assertThat(SPDataUtils.getCurrentMandator(employees.get(0)).getNummer()).isEqualTo("2000");
    }

    @Test
    void maritalDenominationAndTaxClassCodes() {
        // Reading is many to one: both "0" and "8" give SINGLE.
        Map<String, MaritalStatus> marital = Map.of("0", MaritalStatus.SINGLE, "8", MaritalStatus.SINGLE, "2", MaritalStatus.MARRIED,
                "9", MaritalStatus.DIVORCED, "5", MaritalStatus.WIDOWER, "10", MaritalStatus.CIVIL_UNION);
        marital.forEach((code, status) -> assertThat(SPDataUtils.getMaritalStatus(withField("Familienstand", null, code))).isEqualTo(status));
        // An unknown code such as "11" gives null rather than an exception.
        assertThat(SPDataUtils.getMaritalStatus(withField("Familienstand", null, "11"))).isNull();
        // Writing is not the reverse of reading: MARRIED is written as "1", while "2" is read as
        // MARRIED.
        assertThat(SPDataUtils.getMaritalStatus(MaritalStatus.MARRIED)).isEqualTo("1");
        assertThat(SPDataUtils.getMaritalStatus(MaritalStatus.CIVIL_UNION)).isEqualTo("10");

        // "RK" is upper case while the other codes are lower case; all four are expected to map.
        Map<String, Denomination> denominations = Map.of("ev", Denomination.EVANGELICAL, "RK", Denomination.CATHOLIC, "vd",
                Denomination.UNKNOWN, "fb", Denomination.NONE);
        denominations.forEach((code, denomination) -> assertThat(
                SPDataUtils.getDenomination(withField("KircheMitarbeiter", "kuerzel", code))).isEqualTo(denomination));
        assertThat(SPDataUtils.getDenomination(withField("KircheMitarbeiter", "kuerzel", "xx"))).isNull();

        // fromString compares the code with String.valueOf of each number, so "3" gives III, and
        // "7", outside 1 to 6, gives null.
        for (TaxBrackets taxBracket : TaxBrackets.values()) {
            assertThat(TaxBrackets.fromString("" + taxBracket.getNumberFiscalCode())).isEqualTo(taxBracket);
        }
        assertThat(TaxBrackets.fromString("3")).isEqualTo(TaxBrackets.III);
        assertThat(TaxBrackets.fromString("7")).isNull();
    }

    /**
     * Street and town only; the other parts stay null.
     */
    static AddressDto address(String street, String town) {
        AddressDto address = new AddressDto();
        address.setStreet(street);
        address.setTown(town);
        return address;
    }

    static FeldTyp field(String name, Daten.Mitarbeiter m) {
        // The first field with that sync id; orElseThrow fails the test with
        // NoSuchElementException where there is none.
        return m.getFelder().getFeld().stream().filter(f -> name.equals(f.getSyncid())).findFirst().orElseThrow();
    }

    /** An employee with one field whose value, valid from today, is text or else a sub-element. */
    static Daten.Mitarbeiter withField(String name, String subField, String value) {
        // getBaseField builds a field of that name whose first value holds the given text.
        FeldTyp field = SPDataUtils.getBaseField(name, value);
        if (subField != null) {
            // Replaces that text with an element named subField holding the same text, so a lookup
            // by sub-element, such as kuerzel for getDenomination, finds it.
            field.getWert().get(0).getContent().set(0, new PerviewElementNSImpl(subField, value));
        }
        Daten.Mitarbeiter m = new Daten.Mitarbeiter();
        // The field list is set first, so that getFelder returns it for the add.
        m.setFelder(new FeldListeTyp());
        m.getFelder().getFeld().add(field);
        return m;
    }
}
