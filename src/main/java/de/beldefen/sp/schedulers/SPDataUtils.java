/*
 * Maps a person record onto the generated Mitarbeiter XML model and handles the XML as files and
 * debug strings. Many entries in the model carry a giltab (valid from) date, and some carry a
 * giltbis (valid until) date, both as yyyyMMdd strings. Static readers find the entry valid today
 * by comparing those strings as text against today's date. The update methods compare that current
 * value with the person's value and, on a change, usually append a new entry dated today rather
 * than editing the old one. buildSpdataEmployee runs the updates in a fixed order on the caller's
 * Mitarbeiter, which it changes in place, and JAXB does all marshalling.
 */
package de.beldefen.sp.schedulers;

import de.beldefen.sp.api.MandantenConfig;
import de.beldefen.sp.api.PerviewElementNSImpl;
import de.beldefen.sp.dto.AddressDto;
import de.beldefen.sp.dto.Denomination;
import de.beldefen.sp.dto.MaritalStatus;
import de.beldefen.sp.dto.PersonDto;
import de.beldefen.sp.dto.PersonValidFromDto;
import de.beldefen.sp.dto.Sex;

import generated.Mitarbeiter.AdresseListeTyp;
import generated.Mitarbeiter.AdresseTyp;
import generated.Mitarbeiter.BankverbindungTyp;
import generated.Mitarbeiter.Daten;
import generated.Mitarbeiter.FeldListeTyp;
import generated.Mitarbeiter.FeldTyp;
import generated.Mitarbeiter.FeldWertTyp;
import generated.Mitarbeiter.GeschlechtTyp;
import generated.Mitarbeiter.LandTyp;
import generated.Mitarbeiter.MandantListeTyp;
import generated.Mitarbeiter.MandantTyp;
import generated.Mitarbeiter.NachweisBehinderungListeTyp;
import generated.Mitarbeiter.NachweisBehinderungTyp;
import generated.Mitarbeiter.ZahlungsartTyp;
import generated.Mitarbeiter.ZahlungsartenListeTyp;
import generated.Mitarbeiter.ZeitraumListeTyp;
import generated.Mitarbeiter.ZeitraumTyp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

@Service
public class SPDataUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SPDataUtils.class);

    /**
     * Supplies the default mandator used on create when the person brings no mandator number.
     */
    @Autowired
    private MandantenConfig mandantenConfig;

    /**
     * Payment type code for new salary accounts; it is parsed with new BigInteger on every bank
     * update, so a non-numeric setting throws NumberFormatException there.
     */
    @Value("${bank.account.type}")
    private String bankAccountType;

    /**
     * Written unchanged as giltbis of each new private address, so getCurrentAddress later
     * compares it as a yyyyMMdd string.
     */
    @Value("${address.new.giltbis}")
    private String newAddressGiltBis;

    /**
     * Reads the whole value, without picking a sub-element; multi-part content comes back joined
     * with commas.
     */
    public static String getCurrentFieldValue(String fieldName, Daten.Mitarbeiter m) {
        return getCurrentFieldValue(fieldName, null, m);
    }

    /**
     * Returns null when there is no matching field or no value valid yet. Only the first field
     * with this syncid is read. Every value must have a giltab, since it is compared directly.
     * Among values with equal giltab the one listed last is current, so a second change on the
     * same day is seen here.
     */
    public static String getCurrentFieldValue(String fieldName, String subFieldName, Daten.Mitarbeiter m) {

        String currentValue = null;

        FeldListeTyp fields = m.getFelder();
        if (fields != null) {
            List<FeldTyp> fieldTypes = fields.getFeld();

            // Null entries in the field list are skipped, so a sparse list does not throw here.
            fieldTypes = fieldTypes.stream().filter(f -> f != null && fieldName.equals(f.getSyncid())).collect(Collectors.toList());
            if (fieldTypes.size() > 0) {
                // Any later fields with the same syncid are ignored; updateField appends to this
                // same first field, so reads and writes stay on one field.
                FeldTyp fieldType = fieldTypes.get(0);
                String giltabMax = null;

                // Today as yyyyMMdd; a giltab later than this string is a future value and is
                // skipped. For example, with values dated last month, today and next month, the
                // first two qualify and today's wins.
                String now = getFormattedDate(new Date());

                List<FeldWertTyp> fieldValueTypes = fieldType.getWert();
                for (FeldWertTyp fieldValueType : fieldValueTypes) {
                    String giltab = fieldValueType.getGiltab();
                    // An equal or later giltab replaces the current pick. The comparison works
                    // because both sides are yyyyMMdd.
                    if ((now.compareTo(giltab) >= 0) && ((giltabMax == null) || (giltabMax.compareTo(giltab) <= 0))) {
                        giltabMax = giltab;
                        // currentValue is overwritten for each qualifying value, so after the loop
                        // it holds the content of the value that was picked last.
                        List<Object> contents = fieldValueType.getContent();
                        if (subFieldName != null) {
                            for (Object o : contents) {
                                try {
                                    // Blank text nodes, such as whitespace between elements, are
                                    // skipped before the type checks.
                                    if (StringUtils.isNotBlank(o.toString())) {
                                        // Content entries can be either this element type or a
                                        // plain DOM Element, and both are matched by local name,
                                        // ignoring case. If several match, the last one wins.
                                        if (o instanceof PerviewElementNSImpl) {
                                            PerviewElementNSImpl e = (PerviewElementNSImpl) o;
                                            if (e.getLocalName().equalsIgnoreCase(subFieldName))
                                                currentValue = e.getTextContent();
                                        }
                                        else if (o instanceof Element) {
                                            Element e = (Element) o;
                                            if (e.getLocalName().equalsIgnoreCase(subFieldName))
                                                currentValue = e.getTextContent();
                                        }
                                    }
                                }
                                catch (Exception ignore) {
                                    // A failure on one entry, such as a null local name, is logged
                                    // and the loop moves on to the next entry.
                                    LOG.error("Exception ignored: ", ignore);
                                }
                            }
                        }
                        else {
                            // Each content entry's toString is joined with commas, so content
                            // ["3"] gives "3" and ["a", "b"] gives "a,b".
                            currentValue = contents.stream().map(n -> n.toString()).collect(Collectors.joining(","));
                        }
                    }
                }
            }
        }
        return currentValue;
    }

    /**
     * Like getCurrentFieldValue: latest giltab not after today. Null entries are skipped, but on
     * equal giltab the earlier entry is kept. Returns null if none qualifies.
     */
    public static MandantTyp getCurrentMandator(Daten.Mitarbeiter m) {

        MandantTyp currentValue = null;

        MandantListeTyp mandators = m.getMandanten();
        if (mandators != null) {
            List<MandantTyp> mandatorsList = mandators.getMandant();

            String now = getFormattedDate(new Date());
            String giltabMax = null;

            // Entries are visited in list order, so with the strict comparison below the first of
            // several same-day mandators is the one returned.
            for (MandantTyp mandator : mandatorsList) {
                if (mandator != null) {
                    String giltab = mandator.getGiltab();
                    if ((now.compareTo(giltab) >= 0) && ((giltabMax == null) || (giltabMax.compareTo(giltab) < 0))) {
                        giltabMax = giltab;
                        currentValue = mandator;
                    }
                }
            }
        }
        return currentValue;
    }


    /**
     * Returns the first address in list order that covers today, checking both ends of its date
     * range. A missing giltab counts as open at the start and a missing giltbis as open at the
     * end. Returns null when no address covers today, including when the list is empty.
     */
    public static AdresseTyp getCurrentAddress(Daten.Mitarbeiter m) {

        String now = getFormattedDate(new Date());

        if (m.getAdressen() == null) {
            return null;
        }

        List<AdresseTyp> addresses = m.getAdressen().getAdresse();

        if (addresses == null) {
            return null;
        }
        // A single address is returned without checking its dates.
        if (addresses.size() == 1) {
            return addresses.get(0);
        }
        else {
            for (AdresseTyp adresseTyp : addresses) {
                String giltab = adresseTyp.getGiltab();
                String giltbis = adresseTyp.getGiltbis();

                // An address with neither date is valid forever and is returned at once, even if a
                // later address also covers today.
                if (StringUtils.isEmpty(giltab) && StringUtils.isEmpty(giltbis)) {
                    return adresseTyp;
                }
                else if (StringUtils.isEmpty(giltab) && StringUtils.isNotEmpty(giltbis)) {
                    if ((giltbis.compareTo(now) >= 0)) {
                        return adresseTyp;
                    }
                }
                else if (StringUtils.isNotEmpty(giltab) && StringUtils.isNotEmpty(giltbis)) {
                    // Both ends are inclusive, so an address whose giltbis is today is still
                    // current today.
                    if ((giltab.compareTo(now) <= 0) && (now.compareTo(giltbis) <= 0)) {
                        return adresseTyp;
                    }
                }
                else if (StringUtils.isNotEmpty(giltab) && StringUtils.isEmpty(giltbis)) {
                    if ((giltab.compareTo(now) <= 0)) {
                        return adresseTyp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses a yyyyMMdd string. Null or empty input gives null, and so does a parse failure, after
     * the stack trace is printed.
     */
    public static Date getFormattedDate(String dateStr) {

        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }

        Date date = null;
        try {
            // A new SimpleDateFormat is made on each call because that class keeps state while
            // parsing and is not thread-safe to share.
            date = new SimpleDateFormat("yyyyMMdd").parse(dateStr);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Produces the yyyyMMdd form that all the giltab and giltbis comparisons in this class rely
     * on; null input gives null.
     */
    public static String getFormattedDate(Date date) {

        if (date == null) {
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(date);
    }

    /**
     * M, W and D map to their Sex values; any other constant, such as U, gives UNKNOWN.
     */
    public static Sex getSexFromGeschlechtTyp(GeschlechtTyp geschlechtTyp) {

        Sex s = Sex.UNKNOWN;
        switch (geschlechtTyp) {
            case M:
                s = Sex.MALE;
                break;
            case W:
                s = Sex.FEMALE;
                break;
            case D:
                s = Sex.DIVERSE;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Inverse of getSexFromGeschlechtTyp: UNKNOWN and any other value become U, so UNKNOWN and U
     * round-trip to each other.
     */
    public static GeschlechtTyp getGeschlechtTypFromSex(Sex s) {

        GeschlechtTyp g = GeschlechtTyp.U;
        switch (s) {
            case MALE:
                g = GeschlechtTyp.M;
                break;
            case FEMALE:
                g = GeschlechtTyp.W;
                break;
            case DIVERSE:
                g = GeschlechtTyp.D;
                break;
            default:
                break;
        }
        return g;
    }


    /**
     * Builds a standalone field with one value valid from today. It returns null when the name or
     * the value is null or empty, so callers must handle a missing field.
     */
    public static FeldTyp getBaseField(String fieldName, String fieldValue) {
        if (fieldName == null || fieldName.isEmpty() || fieldValue == null || fieldValue.isEmpty()) {
            return null;
        }
        FeldTyp field = new FeldTyp();
        field.setSyncid(fieldName);
        FeldWertTyp fType = new FeldWertTyp();
        fType.setGiltab(getFormattedDate(new Date()));
        fType.getContent().add(fieldValue);
        field.getWert().add(fType);
        return field;
    }

    /**
     * Returns one string per value, in list order, with no date filtering. Each value's content is
     * joined without a separator, unlike the comma join in getCurrentFieldValue.
     */
    public static List<String> getBaseValues(FeldTyp field) {
        if (field == null) {
            return null;
        }

        List<String> wertList = new ArrayList<>();
        for (FeldWertTyp wert : field.getWert()) {
            wertList.add(wert.getContent().stream().map(Object::toString).collect(Collectors.joining()));
        }
        return wertList;
    }

    /**
     * Reads today's Familienstand code. A missing field gives null, and a code outside the mapped
     * range also gives null.
     */
    public static MaritalStatus getMaritalStatus(Daten.Mitarbeiter m) {
        String baseValue = getCurrentFieldValue("Familienstand", m);
        if (baseValue == null) {
            return null;
        }
        MaritalStatus s = null;
        // A non-numeric code makes Integer.parseInt throw NumberFormatException out of this
        // method. Several codes fold into one status; for example 6 reads as MARRIED, which
        // getMaritalStatus(MaritalStatus) writes back as 1.
        switch (Integer.parseInt(baseValue)) {
            case 0: // ledig
            case 8:
                s = MaritalStatus.SINGLE;
                break;
            case 1: // verheiratet
            case 2:
            case 4:
            case 6:
            case 7:
                s = MaritalStatus.MARRIED;
                break;
            case 3: // geschieden
            case 9:
                s = MaritalStatus.DIVORCED;
                break;
            case 5: // verwitwet
                s = MaritalStatus.WIDOWER;
                break;
            case 10: // lebenspartnerschaft
                s = MaritalStatus.CIVIL_UNION;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Writes one fixed code per status (0, 1, 3, 5 or 10); returns null for null input or an
     * unmapped status.
     */
    public static String getMaritalStatus(MaritalStatus maritalStatus) {
        if (maritalStatus == null) {
            return null;
        }
        Integer s = null;
        switch (maritalStatus) {
            case SINGLE:
                s = 0; // ledig
                break;
            case MARRIED:
                s = 1; // verheiratet
                break;
            case DIVORCED:
                s = 3; // geschieden
                break;
            case WIDOWER:
                s = 5; // verwitwet
                break;
            case CIVIL_UNION:
                s = 10; // lebenspartnerschaft
                break;
            default:
                break;
        }
        if (s == null) {
            return null;
        }
        // Converts the Integer to its decimal string, for example 10 becomes "10".
        return "" + s;
    }

    /**
     * Reads the kuerzel sub-element of KircheMitarbeiter in lower case, so "EV" and "ev" both give
     * EVANGELICAL. Any code not listed, or a missing field, gives null.
     */
    public static Denomination getDenomination(Daten.Mitarbeiter m) {
        String baseValue = getCurrentFieldValue("KircheMitarbeiter", "kuerzel", m);
        if (baseValue == null) {
            return null;
        }
        Denomination s = null;
        switch (baseValue.toLowerCase()) {
            case "ev":
                s = Denomination.EVANGELICAL;
                break;
            case "rk":
                s = Denomination.CATHOLIC;
                break;
            case "vd":
                s = Denomination.UNKNOWN;
                break;
            case "fb":
                s = Denomination.NONE;
                break;
        }
        return s;
    }

    /**
     * Applies the person's data to m and returns the same instance. With create true, it also sets
     * the wage period and a fresh mandator list; otherwise the mandator is only replaced when its
     * number changed. Each step compares against m's current state, so m should already hold the
     * existing employee when updating.
     */
    public Daten.Mitarbeiter buildSpdataEmployee(Daten.Mitarbeiter m, PersonDto p, PersonValidFromDto personValidFromDto, boolean create) {

        LOG.debug("buildSpdataEmployee: create=" + create + ", person=" + p.getNameAndAllIds() + ", in=" + getAsString(m));

        // updateField only writes into an existing field list, so the list must exist before the
        // updates below run.
        if (m.getFelder() == null) {
            m.setFelder(new FeldListeTyp());
        }

        updatePersonDetails(p, m);

        // Runs before the other steps, while m's address list still reflects its state on entry.
        updatePrivateAddress(p, m);

        updateContactDetailsFelds(p, m);

        createOrUpdateBankFeld(p, m);

        updateCostCenter(p, m);

        createWageTypeFeld(p, m, create);

        // set mandant
        createOrUpdateMandantFeld(p, m, create);

        // If no step added a field, the empty list is dropped, so an employee with no field
        // changes carries no field list.
        if (m.getFelder().getFeld().isEmpty()) {
            m.setFelder(null);
        }

        LOG.debug("buildSpdataEmployee: create=" + create + ", out=" + getAsString(m));
        return m;
    }

    /**
     * Only the first cost center is used, written to the nummer sub-element of Stammkostenstelle.
     * With no cost centers nothing changes and the stored value is kept.
     */
    public void updateCostCenter(PersonDto p, Daten.Mitarbeiter m) {

        if (p.getCostCenters() != null && !p.getCostCenters().isEmpty()) {
            updateField("Stammkostenstelle", "nummer", p.getCostCenters().get(0), m);
        }
        else {
            return;
        }
    }

    /**
     * Writes only the first job title into Beschaeftigung; buildSpdataEmployee does not call this
     * method.
     */
    protected void updateJobsFeld(PersonDto p, Daten.Mitarbeiter m) {

        if (!p.getJobs().isEmpty()) {
            updateField("Beschaeftigung", "bezeichnung", p.getJobs().get(0), m);
        }
    }

    /**
     * Only a new employee gets a wage period. It is a single period starting on the entry date and
     * replaces any list already set; with no entry date nothing is set.
     */
    public void createWageTypeFeld(PersonDto p, Daten.Mitarbeiter m, boolean create) {

        if (!create) {
            return;
        }
        if (p.getEntrydate() != null) {
            ZeitraumListeTyp wageOrTempJobList = new ZeitraumListeTyp();

            ZeitraumTyp wageOrTempJob = new ZeitraumTyp();
            wageOrTempJob.setBeginn(getFormattedDate(p.getEntrydate()));
            wageOrTempJobList.getZeitraum().add(wageOrTempJob);

            m.setLohnbeschaeftigungen(wageOrTempJobList);

        }
    }

    /**
     * All eight contact attributes are overwritten directly, with no dated history; a null on the
     * person clears the stored value.
     */
    public void updateContactDetailsFelds(PersonDto p, Daten.Mitarbeiter m) {

        m.setTelefonBetrieb(p.getPhone());
        m.setTelefonPrivat(p.getPrivPhone());
        m.setMobilBetrieb(p.getMobile());
        m.setMobilPrivat(p.getPrivMobile());
        m.setTelefaxBetrieb(p.getFax());
        m.setTelefaxPrivat(p.getPrivFax());
        m.setEmailBetrieb(p.getEmail());
        m.setEmailPrivat(p.getPrivEmail());
    }

    /**
     * Plain attributes are overwritten directly, while dated fields go through updateField so that
     * earlier values stay in their history. A null there is treated as a change only if a value is
     * currently stored.
     */
    public void updatePersonDetails(PersonDto p, Daten.Mitarbeiter m) {

        m.setPersonalnr(p.getIdentcode());
        m.setNachname(p.getLastname());
        m.setTitel(p.getTitle());
        m.setVorname(p.getFirstname());
        m.setGeburtsname(p.getNameAtBirth());
        m.setGeburtsort(p.getPlaceOfBirth());
        m.setGeburtsdatum(getFormattedDate(p.getBirthdate()));
        m.setSvnummer(p.getSsn());

        updateField("Diensteintritt", getFormattedDate(p.getEntrydate()), m);

        m.setGeschlecht(getGeschlechtTypFromSex(p.getSex()));

        updateField("Befristungsdatum", getFormattedDate(p.getExitdate()), m);

        updateField("SteuerID", p.getTaxNumber(), m);

        // The tax class is stored as the decimal string of its fiscal code number, or null when
        // the person has none.
        String taxBracket = (p.getTaxBracket() != null) ? "" + p.getTaxBracket().getNumberFiscalCode() : null;
        updateField("Steuerklasse", taxBracket, m);

        // Unlike the other dated fields, a null child count is skipped, so it never clears a
        // stored count.
        if (p.getNumberOfChildrens() != null) {
            updateField("AnzahlKinder", "" + p.getNumberOfChildrens(), m);
        }

        updateMaritalStatus(p, m);

        String vacationDays = (p.getVacationDays() != null) ? "" + p.getVacationDays() : null;
        updateField("Urlaubsanspruch", vacationDays, m);

    }

    /**
     * Writes the numeric Familienstand code only when the person has a status; a null status
     * leaves the stored one untouched.
     */
    protected void updateMaritalStatus(PersonDto p, Daten.Mitarbeiter m) {

        String newValue = null;
        MaritalStatus newMaritalStatus = p.getMaritalStatus();
        if (newMaritalStatus != null) {
            newValue = newMaritalStatus.name();
        }

        if (newValue != null) {
            updateField("Familienstand", getMaritalStatus(newMaritalStatus), m);
        }
    }

    /**
     * Shorthand for a field whose value is plain text rather than a named sub-element.
     */
    private void updateField(String fieldName, String newValue, Daten.Mitarbeiter m) {
        updateField(fieldName, null, newValue, m);
    }

    /**
     * Appends a value valid from today only when hasChanged finds a difference from today's value.
     * Because getCurrentFieldValue prefers the last of several values with equal giltab, a second
     * change on the same day replaces the first when read back. Nothing is written if m has no
     * field list.
     */
    private void updateField(String fieldName, String subField, String newValue, Daten.Mitarbeiter m) {

        String oldValue = getCurrentFieldValue(fieldName, subField, m);

        if (hasChanged(fieldName, oldValue, newValue)) {

            FeldListeTyp fields = m.getFelder();
            if (fields != null) {
                List<FeldTyp> fieldTypes = fields.getFeld();

                // Same first-match lookup as getCurrentFieldValue; if no field has this syncid, a
                // new field is appended to the list.
                fieldTypes = fieldTypes.stream().filter(f -> f != null && fieldName.equals(f.getSyncid())).collect(Collectors.toList());
                FeldTyp field = null;
                if (fieldTypes.size() > 0) {
                    field = fieldTypes.get(0);
                }
                else {
                    field = new FeldTyp();
                    field.setSyncid(fieldName);
                    fields.getFeld().add(field);
                }
                FeldWertTyp fType = new FeldWertTyp();
                fType.setGiltab(getFormattedDate(new Date()));
                if (subField != null) {
                    // The value is wrapped in an element named after the sub-field, which
                    // getCurrentFieldValue later finds by that local name.
                    fType.getContent().add(new PerviewElementNSImpl(subField, newValue).getElement());
                }
                else {
                    fType.getContent().add(newValue);
                }
                field.getWert().add(fType);
            }
        }
    }

    /**
     * Runs only when the bank name, BIC or IBAN is non-blank. Then the whole salary account is
     * replaced with a new one that gets a new random syncid, account type 1 and the configured
     * payment type.
     */
    public void createOrUpdateBankFeld(PersonDto p, Daten.Mitarbeiter m) {

        if (StringUtils.isNotBlank(p.getBankAccountBankName()) || StringUtils.isNotBlank(p.getBankAccountBic()) || StringUtils.isNotBlank(p.getBankAccountIban())) {

            m.setGehaltskonto(new BankverbindungTyp());

            m.getGehaltskonto().setSyncid(UUID.randomUUID().toString());
            m.getGehaltskonto().setBic(p.getBankAccountBic());
            m.getGehaltskonto().setIban(p.getBankAccountIban());
            m.getGehaltskonto().setBankname(p.getBankAccountBankName());
            m.getGehaltskonto().setKontoart(BigInteger.ONE);
            // The account is linked to the person's syncId; an empty syncId falls back to the
            // person's id.
            String syncId = p.getSyncId();
            if (syncId.isEmpty()) {
                syncId = p.getId();
            }
            m.getGehaltskonto().setMitarbeiter(syncId);

            ZahlungsartenListeTyp zahlungsarten = m.getGehaltskonto().getZahlungsarten();
            if (zahlungsarten == null || zahlungsarten.getZahlungsart().isEmpty()) {
                ZahlungsartenListeTyp listeTyp = new ZahlungsartenListeTyp();
                ZahlungsartTyp typ = new ZahlungsartTyp();
                // The payment type is valid from today.
                typ.setGiltab(getFormattedDate(new Date()));
                typ.setValue(new BigInteger(bankAccountType));
                listeTyp.getZahlungsart().add(typ);
                m.getGehaltskonto().setZahlungsarten(listeTyp);
            }
        }
    }

    /**
     * Replaces the disability list with one entry per code. A code that does not parse as an
     * integer becomes type 1, so "3" gives 3 and "x" gives 1. With no codes, the existing list is
     * kept.
     */
    public void createDisabilitiesFeld(PersonDto p, Daten.Mitarbeiter m) {

        if (!p.getDisabilities().isEmpty()) {
            m.setNachweisbehinderungen(new NachweisBehinderungListeTyp());
            for (String disability : p.getDisabilities()) {
                NachweisBehinderungTyp d = new NachweisBehinderungTyp();
                try {
                    d.setArt(new BigInteger(disability));
                }
                catch (Exception e) {
                    d.setArt(BigInteger.ONE);
                }
                m.getNachweisbehinderungen().getNachweisbehinderung().add(d);
            }
        }
    }

    /**
     * When creating, the mandator list is built fresh with one entry valid from today; otherwise
     * updateMandantFeld decides whether to replace it.
     */
    protected void createOrUpdateMandantFeld(PersonDto p, Daten.Mitarbeiter m, boolean create) {
        if (create) {
            MandantTyp mandantTyp = new MandantTyp();
            mandantTyp.setGiltab(getFormattedDate(new Date()));

            String newMandantennummer = p.getMandantennummer();
            String newMandantenId = p.getMandantenId();

            // Priority order: id and number from the person; then the number alone; then the
            // configured default. If none applies, the entry carries only its giltab. The ids are
            // parsed with new BigInteger, so a non-numeric id throws.
            if (StringUtils.isNotBlank(newMandantenId) && StringUtils.isNotBlank(newMandantennummer)) {
                mandantTyp.setId(new BigInteger(p.getMandantenId()));
                mandantTyp.setNummer(p.getMandantennummer());
            }
            else if (StringUtils.isNotBlank(newMandantennummer)) {
                mandantTyp.setNummer(p.getMandantennummer());
            }
            else if (mandantenConfig.isUseDefaultMandator()) {
                mandantTyp.setId(new BigInteger(mandantenConfig.getId()));
                mandantTyp.setNummer(mandantenConfig.getNummer());
            }

            MandantListeTyp mandanten = new MandantListeTyp();
            mandanten.getMandant().add(mandantTyp);
            m.setMandanten(mandanten);
        }
        else {
            updateMandantFeld(p, m);
        }
    }

    /**
     * Only the mandator number decides whether something changed; a new id alone leaves the list
     * as it is. Without a current mandator the old number is "", so any non-blank new number
     * counts as a change.
     */
    public void updateMandantFeld(PersonDto p, Daten.Mitarbeiter m) {

        String newMandantennummer = p.getMandantennummer();
        String newMandantenId = p.getMandantenId();

        String oldMandantennummer = "";

        MandantTyp typ = getCurrentMandator(m);

        if (typ != null) {
            oldMandantennummer = typ.getNummer();
        }

        if (StringUtils.isNotBlank(newMandantennummer) && !newMandantennummer.equals(oldMandantennummer)) {
            MandantTyp mandantTyp = new MandantTyp();
            mandantTyp.setSyncid(UUID.randomUUID().toString());
            mandantTyp.setGiltab(getFormattedDate(new Date()));

            // The id is optional here; a blank id leaves it unset on the new entry.
            if (StringUtils.isNotBlank(newMandantenId)) {
                mandantTyp.setId(new BigInteger(newMandantenId));
            }
            mandantTyp.setNummer(newMandantennummer);
            MandantListeTyp mandanten = m.getMandanten();
            if (mandanten == null) {
                mandanten = new MandantListeTyp();
                m.setMandanten(mandanten);
            }
            else if (!mandanten.getMandant().isEmpty()) {
                mandanten.getMandant().clear();
            }
            mandanten.getMandant().add(mandantTyp);
        }
    }

    /**
     * Compares the current address with the person's private address through their toString forms.
     * On a change to a non-empty address, it closes the current address as of yesterday and
     * appends a new one valid from today until the configured end date.
     */
    public void updatePrivateAddress(PersonDto p, Daten.Mitarbeiter m) {

        String oldValue = null;
        String newValue = null;

        AdresseTyp addresseTyp = getCurrentAddress(m);

        if (addresseTyp != null) {
            AddressDto addressOld = new AddressDto(addresseTyp);
            oldValue = addressOld.toString();
        }
        AddressDto addressNew = p.getPrivateAddress();
        if (addressNew != null) {
            newValue = addressNew.toString();
        }
        // A change to an empty or missing private address adds nothing, so the stored address
        // stays current.
        if (hasChanged("adresse", oldValue, newValue) && p.getPrivateAddress() != null && p.getPrivateAddress().isNotEmpty()) {

            AdresseTyp address = new AdresseTyp();
            address.setSyncid(UUID.randomUUID().toString());
            address.setGiltab(getFormattedDate(new Date()));
            address.setGiltbis(newAddressGiltBis);
            address.setAnschriftenzusatz(p.getPrivateAddress().getAddon());
            address.setStrasse(p.getPrivateAddress().getStreet());
            address.setPlz(p.getPrivateAddress().getZip());
            address.setOrt(p.getPrivateAddress().getTown());
            address.setLand(new LandTyp());
            address.getLand().setName(p.getPrivateAddress().getCountry());
            // The new address points to the employee through m's syncid.
            address.setMitarbeiter(m.getSyncid());

            if (m.getAdressen() == null) {
                m.setAdressen(new AdresseListeTyp());
            }

            // Closing happens only when getCurrentAddress found an address. With none, the new
            // address is just appended.
            if ((m.getAdressen().getAdresse().size() >= 1) && (addresseTyp != null)) {

                // The time of day is cut off first, so the closing date is the previous calendar
                // day. For example, on the 15th the old address ends on the 14th and the new one
                // starts on the 15th, with no overlap in getCurrentAddress.
                Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
                Date yesterdayDate = DateUtils.addDays(today, -1);
                String yesterday = getFormattedDate(yesterdayDate);

                // update giltbis field
                m.getAdressen().getAdresse().remove(addresseTyp);
                addresseTyp.setGiltbis(yesterday);
                // The closed address is moved to the end of the list, just before the new address
                // that follows.
                m.getAdressen().getAdresse().add(addresseTyp);
            }
            m.getAdressen().getAdresse().add(address);
        }
    }

    /**
     * Treats null and "" as equal, so null against "" is no change, but "" against "x" and "x"
     * against null are changes. Each call is logged at debug level with both values.
     */
    private boolean hasChanged(String name, String oldValue, String newValue) {
        boolean result = false;
        if (StringUtils.isEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
            result = false;
        }
        else if (StringUtils.isEmpty(oldValue) && StringUtils.isNotEmpty(newValue)) {
            result = true;
        }
        else if (StringUtils.isNotEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
            result = true;
        }
        else if (StringUtils.isNotEmpty(oldValue) && StringUtils.isNotEmpty(newValue)) {
            // compareTo gives 0 only for equal strings, so this is exact, case-sensitive equality.
            result = oldValue.compareTo(newValue) != 0;
        }
        LOG.debug("hasChanged: " + name + " --> " + result + ", oldValue=" + oldValue + ", newValue=" + newValue);
        return result;
    }


    /**
     * Returns the indented XML as UTF-8 text, or null after logging if JAXB fails. A new context
     * is created on each call.
     */
    public static String getAsString(Daten spData) {

        String result = null;
        try {
            JAXBContext context = JAXBContext.newInstance(Daten.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            marshaller.marshal(spData, stream);
            result = new String(stream.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (JAXBException e) {
            LOG.error("Cannot serialize spData", e);
        }
        return result;
    }

    public static String getAsString(Daten.Mitarbeiter m) {

        String result = null;
        if (m != null) {
            Daten spData = new Daten();
            // The employee is wrapped in a one-employee Daten with version 1 so that it marshals
            // as a complete document.
            spData.setVersion(BigInteger.ONE);
            spData.getMitarbeiter().add(m);
            result = getAsString(spData);
        }
        return result;
    }

    /**
     * Employees are written in the order of the sorted id list and looked up in the map by id; map
     * entries whose id is not in the list are not written.
     */
    public static void writeMitarbeiterToFile(Map<String, Daten.Mitarbeiter> mitarbeiter, List<String> sortedMitarbeiterSyncIds, String spdataXmlFile) {
        Daten spData = new Daten();
        spData.setVersion(BigInteger.ONE);
        for (String syncid : sortedMitarbeiterSyncIds) {
            spData.getMitarbeiter().add(mitarbeiter.get(syncid));
        }
        writeSpDataToFile(spData, spdataXmlFile);
    }

    /**
     * Errors are logged and swallowed, so the caller is not told when writing the file fails.
     */
    public static void writeSpDataToFile(Daten daten, String spdataXmlFile) {
        try {
            JAXBContext context = JAXBContext.newInstance(Daten.class);
            Marshaller mar = context.createMarshaller();
            mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            mar.marshal(daten, new File(spdataXmlFile));
        }
        catch (Exception e) {
            LOG.error("Cannot write xml to file (ignored): " + e.getMessage(), e);
        }
    }

    /**
     * Unlike writing, any read or parse failure is rethrown as a RuntimeException with the cause
     * attached. The input stream is closed in every case.
     */
    public static Daten readSpDataFromFile(String spdataXmlFile) {
        Object data = null;
        try (InputStream in = new FileInputStream(spdataXmlFile)) {
            JAXBContext context = JAXBContext.newInstance(Daten.class);
            data = context.createUnmarshaller().unmarshal(in);
        }
        catch (Exception e) {
            // The result is cast to Daten, the root type bound to the context.
            throw new RuntimeException("Cannot read xml from file: " + e.getMessage(), e);
        }
        return (Daten) data;
    }
}
