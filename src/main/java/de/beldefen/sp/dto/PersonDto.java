/*
 * Builds a flat, Jackson-serialisable person record from a generated Daten.Mitarbeiter element,
 * and can refresh an existing one from a newer element. The record constructor sets the id and an
 * optional default company, then calls copyProperties; update re-runs only copyProperties.
 * copyProperties calls setSyncId and setMandantennummer, which throw while their static
 * custom-field keys are null or empty, so those keys must be assigned before any record is built.
 * Those keys also decide which entries of customFields hold the sync id and the two mandator
 * values. All instances share the static yyyyMMdd parser. Equality is by id and ordering by
 * lastname followed by firstname.
 */
package de.beldefen.sp.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.beldefen.sp.schedulers.SPDataUtils;

import generated.Mitarbeiter.AdresseTyp;
import generated.Mitarbeiter.Daten;
import generated.Mitarbeiter.MandantTyp;
import generated.Mitarbeiter.NachweisBehinderungTyp;
import generated.Mitarbeiter.ZeitraumListeTyp;
import generated.Mitarbeiter.ZeitraumTyp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

public class PersonDto implements Comparable<PersonDto> {
    /**
     * Key in customFields that holds the sync id; getSyncId and setSyncId throw while this is null
     * or empty, so record construction fails until it is set.
     */
    public static String customFieldKeySyncId = "";
    /**
     * Key for the mandator number in customFields; like the sync id key, an unset value makes the
     * getter and setter throw, which also breaks toString and getNameAndIds.
     */
    public static String customFieldKeyMandantennummer = "";
    /**
     * Optional key: while it is null or empty, getMandantenId returns an empty string and
     * setMandantenId silently does nothing.
     */
    public static String customFieldKeyMandantenId = "";
    /**
     * Copied into company only by the record constructor and only when non-empty; update never
     * touches company.
     */
    public static String defaultCompany = "";

    /**
     * Parses the begin and end strings of the last employment period as eight digits with no
     * separators; it is shared by every instance.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    private String id;
    private String lastname;
    private String firstname;
    private Sex sex = Sex.UNKNOWN;
    private String title;
    private AddressDto privateAddress;
    private Double childAllowance;
    private String nameAtBirth;
    private String placeOfBirth;
    /**
     * Output uses dashes (yyyy-MM-dd), unlike the separator-free input read through sdf.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date birthdate;
    private String ssn;
    private String phone;
    private String privPhone;
    private String fax;
    private String privFax;
    private String email;
    private String privEmail;
    private String mobile;
    private String privMobile;
    private String location;

    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date retirementDate;

    private String bankAccountIban;
    private String bankAccountBic;
    private String bankAccountBankName;
    private List<String> wageTypes = new ArrayList<String>();
    private String hierarchyitem;
    private Double workingHoursPerWeek;
    private Integer vacationDays;

    private String nationality;
    private String taxNumber;
    private TaxBrackets taxBracket;
    private Integer numberOfChildrens;
    private MaritalStatus maritalStatus;
    private List<String> disabilities = new ArrayList<String>();
    /**
     * Filled in step with disabilities, one equal share per entry.
     */
    private List<Integer> disabilityWeights = new ArrayList<Integer>();
    private String identcode;
    private Denomination denomination;
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date entrydate;
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date exitdate;
    private List<String> costCenters = new ArrayList<String>();
    /**
     * Kept in step with costCenters by setCostCenter, which always stores exactly one weight of
     * 100.
     */
    private List<Integer> costCenterWeights = new ArrayList<Integer>();
    private List<String> jobs = new ArrayList<String>();
    private List<String> jobWeights = new ArrayList<String>();
    /**
     * TreeMap keeps keys sorted; the sync id and mandator values live here under the configured
     * static keys, not in fields.
     */
    private SortedMap<String, String> customFields = new TreeMap<>();

    private String company;

    public PersonDto() {
    }

    /**
     * id and the sync id custom field both come from getSyncid, so they start out equal; later
     * calls to update change only the custom field.
     */
    public PersonDto(Daten.Mitarbeiter s) {
        setId(s.getSyncid());

        if(defaultCompany != null && !defaultCompany.isEmpty()) {
            setCompany(defaultCompany);
        }

        copyProperties(s);
    }

    /**
     * Setters called outside a guard overwrite with whatever the source holds, null included,
     * while guarded ones (address, bank account, disabilities, vacation, field-derived values,
     * cost center, dates, mandator) keep their previous values when the source section is missing,
     * which matters on update.
     */
    private void copyProperties(Daten.Mitarbeiter s) {
        setIdentcode(s.getPersonalnr());

        setFirstname(s.getVorname());
        setLastname(s.getNachname());
        setTitle(s.getTitel());

        setSyncId(s.getSyncid());

        setSex(SPDataUtils.getSexFromGeschlechtTyp(s.getGeschlecht()));

        // SPDataUtils picks the current address; if it returns null the old privateAddress is
        // kept.
        if(s.getAdressen() != null && !s.getAdressen().getAdresse().isEmpty()) {
            AdresseTyp a = SPDataUtils.getCurrentAddress(s);
            if(a != null) {
                setPrivateAddress(new AddressDto(a));
            }
        }

        if(s.getGehaltskonto() != null) {
            setBankAccountBankName(s.getGehaltskonto().getBankname());
            setBankAccountIban(s.getGehaltskonto().getIban());
            setBankAccountBic(s.getGehaltskonto().getBic());
        }

        if(s.getNachweisbehinderungen() != null && !s.getNachweisbehinderungen().getNachweisbehinderung().isEmpty()) {
            // The validity check below compares strings, so it is only correct when the source
            // dates and this value share a format whose text order matches date order.
            String now = SPDataUtils.getFormattedDate(new Date());

            // Both lists are cleared only here, so an element without any disability proofs keeps
            // the previous lists on update.
            disabilities.clear();
            disabilityWeights.clear();

            for(NachweisBehinderungTyp d : s.getNachweisbehinderungen().getNachweisbehinderung()) {
                // A missing start or end defaults to today, so open-ended proofs count as valid;
                // both bounds are inclusive.
                String giltab = d.getGiltab() != null ? d.getGiltab() : now;
                String giltbis = d.getGiltbis() != null ? d.getGiltbis() : now;

                if(giltab.compareTo(now) <= 0 && now.compareTo(giltbis) <= 0) {
                    // Concatenating an empty string turns the type value into text.
                    disabilities.add(d.getArt() + "");
                }
            }

            // Each valid entry gets 100 divided by the count using integer division, so three
            // entries give 33 each and a total of 99; if no proof is valid today, both lists stay
            // empty.
            disabilities.stream().forEach(d -> {
                disabilityWeights.add(100 / disabilities.size());
            });
        }

        setBirthdate(SPDataUtils.getFormattedDate(s.getGeburtsdatum()));
        setPlaceOfBirth(s.getGeburtsort());
        setNameAtBirth(s.getGeburtsname());

        setSsn(s.getSvnummer());
        setPhone(s.getTelefonBetrieb());
        setMobile(s.getMobilBetrieb());
        setFax(s.getTelefaxBetrieb());
        setEmail(s.getEmailBetrieb());

        setPrivPhone(s.getTelefonPrivat());
        setPrivMobile(s.getMobilPrivat());
        setPrivFax(s.getTelefaxPrivat());
        setPrivEmail(s.getEmailPrivat());

        // Only the first booking is read, and intValue drops any fractional part, so 27.5 becomes
        // 27.
        if(s.getUrlaubskonto() != null && !s.getUrlaubskonto().getBuchung().isEmpty()) {
            setVacationDays(s.getUrlaubskonto().getBuchung().get(0).getWert().intValue());
        }

        // Every value derived from the free fields is set only when at least one field exists.
        if(s.getFelder() != null && !s.getFelder().getFeld().isEmpty()) {
            setNationality(SPDataUtils.getCurrentFieldValue("Nationalitaet", "name", s));
            setTaxNumber(SPDataUtils.getCurrentFieldValue("SteuerID", s));

            String taxBrackets = SPDataUtils.getCurrentFieldValue("Steuerklasse", s);
            // A missing tax class leaves the previous taxBracket unchanged.
            if(taxBrackets != null) {
                setTaxBracket(TaxBrackets.fromString(taxBrackets));
            }

            setDenomination(SPDataUtils.getDenomination(s));
            setMaritalStatus(SPDataUtils.getMaritalStatus(s));

            String numChildren = SPDataUtils.getCurrentFieldValue("AnzahlKinder", s);
            if(numChildren != null) {
                // parseInt throws NumberFormatException for non-numeric text, which aborts the
                // whole copy with earlier fields already set.
                setNumberOfChildrens(Integer.parseInt(numChildren));
            }

            // A null cost center leaves the existing list untouched; otherwise it replaces the
            // list with this single entry.
            setCostCenter(SPDataUtils.getCurrentFieldValue("Stammkostenstelle", "bezeichnung", s));
            setHierarchyitem(SPDataUtils.getCurrentFieldValue("HROrganisation", s));
        }

        setEntryAndExitDates(s);

        // Mandator values are written only when the current mandator has both a number and an id;
        // the id is stored only if its key is configured.
        List<MandantTyp> mandant = s.getMandanten().getMandant();
        if(mandant != null && !mandant.isEmpty()) {
            MandantTyp typ = SPDataUtils.getCurrentMandator(s);
            if(typ != null) {
                if(typ.getNummer() != null && typ.getId() != null) {
                    setMandantennummer(typ.getNummer());
                    setMandantenId(typ.getId().toString());
                }
            }
        }
    }

    /**
     * Leaves id and company as set at construction and refreshes everything else through the same
     * mapping.
     */
    public void update(Daten.Mitarbeiter s) {
        copyProperties(s);
    }


    @JsonIgnore
    public String getNameAndIds() {
        // Produces "first last identcode/mandator/company" with "-" for null parts, for example
        // "first last 42/7/-"; it throws when the mandator key is unset.
        return firstname + " " + lastname + " " + valueOr(identcode, "-") + "/" + valueOr(getMandantennummer(), "-") + "/" + valueOr(getCompany(), "-");
    }

    @JsonIgnore
    private String valueOr(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }


    @JsonIgnore
    public String getNameAndAllIds() {
        // Null parts print as "null"; transferId is the id field, which can differ from syncId
        // after update.
        return firstname + " " + lastname + " [transferId=" + id + ", identcode=" + identcode + ", mandator=" + getMandantennummer() + ", company=" + getCompany() + ", syncId=" + getSyncId() + "]";
    }

    @JsonIgnore
    private void setEntryAndExitDates(Daten.Mitarbeiter s) {
        ZeitraumListeTyp lohnbeschaeftigungen = s.getLohnbeschaeftigungen();
        if(lohnbeschaeftigungen != null) {
            List<ZeitraumTyp> zeitraumList = lohnbeschaeftigungen.getZeitraum();
            if(!zeitraumList.isEmpty()) {
                // only the last entry is used
                int last = zeitraumList.size() - 1;
                ZeitraumTyp zeitraum = zeitraumList.get(last);
                String begin = zeitraum.getBeginn();

                if(StringUtils.hasText(begin)) {
                    setEntrydate(getFormattedDate(begin));
                }

                String end = zeitraum.getEnde();

                if(StringUtils.hasText(end)) {
                    setExitdate(getFormattedDate(end));
                }

            }
        }

    }

    @JsonIgnore
    private Date getFormattedDate(String dateStr) {
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch(Exception e) {
            throw new RuntimeException("Could not parse date: " + dateStr, e);
        }
        return date;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPrivMobile() {
        return privMobile;
    }

    public void setPrivMobile(String privMobile) {
        this.privMobile = privMobile;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public AddressDto getPrivateAddress() {
        return privateAddress;
    }

    public void setPrivateAddress(AddressDto privateAddress) {
        this.privateAddress = privateAddress;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public String getHierarchyitem() {
        return hierarchyitem;
    }

    public void setHierarchyitem(String hierarchyitemTransferId) {
        this.hierarchyitem = hierarchyitemTransferId;
    }

    public String getPrivPhone() {
        return privPhone;
    }

    public void setPrivPhone(String privPhone) {
        this.privPhone = privPhone;
    }

    public String getPrivFax() {
        return privFax;
    }

    public void setPrivFax(String privFax) {
        this.privFax = privFax;
    }

    public String getPrivEmail() {
        return privEmail;
    }

    public void setPrivEmail(String privEmail) {
        this.privEmail = privEmail;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public String getNameAtBirth() {
        return nameAtBirth;
    }

    public void setNameAtBirth(String nameAtBirth) {
        this.nameAtBirth = nameAtBirth;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public Integer getVacationDays() {
        return vacationDays;
    }

    public void setVacationDays(Integer vacationDays) {
        this.vacationDays = vacationDays;
    }

    public Integer getNumberOfChildrens() {
        return numberOfChildrens;
    }

    public void setNumberOfChildrens(Integer numberOfChildrens) {
        this.numberOfChildrens = numberOfChildrens;
    }

    public MaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(MaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentcode() {
        return identcode;
    }

    public void setIdentcode(String identcode) {
        this.identcode = identcode;
    }

    public String getBankAccountIban() {
        return bankAccountIban;
    }

    public void setBankAccountIban(String bankAccountIban) {
        this.bankAccountIban = bankAccountIban;
    }

    public String getBankAccountBic() {
        return bankAccountBic;
    }

    public void setBankAccountBic(String bankAccountBic) {
        this.bankAccountBic = bankAccountBic;
    }

    public String getBankAccountBankName() {
        return bankAccountBankName;
    }

    public void setBankAccountBankName(String bankAccountBankName) {
        this.bankAccountBankName = bankAccountBankName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public TaxBrackets getTaxBracket() {
        return taxBracket;
    }

    public void setTaxBracket(TaxBrackets taxBracket) {
        this.taxBracket = taxBracket;
    }

    public List<String> getDisabilities() {
        return disabilities;
    }

    public void setDisabilities(List<String> disabilities) {
        this.disabilities = disabilities;
    }

    public Denomination getDenomination() {
        return denomination;
    }

    public void setDenomination(Denomination denomination) {
        this.denomination = denomination;
    }

    public Date getEntrydate() {
        return entrydate;
    }

    public void setEntrydate(Date entrydate) {
        this.entrydate = entrydate;
    }

    public Date getExitdate() {
        return exitdate;
    }

    public void setExitdate(Date exitdate) {
        this.exitdate = exitdate;
    }

    public List<String> getCostCenters() {
        return costCenters;
    }

    /**
     * Ignores null; any other value leaves exactly one cost center with weight 100, so costCenters
     * and costCenterWeights always have the same length after this call.
     */
    public void setCostCenter(String transferId) {
        // only a single cost center is kept
        if(transferId == null) {
            return;
        }

        this.costCenters.clear();
        this.costCenters.add(transferId);

        this.costCenterWeights.clear();
        this.costCenterWeights.add(100); // 100%
    }

    public List<Integer> getCostCenterWeights() {
        return costCenterWeights;
    }

    public List<String> getJobs() {
        return jobs;
    }

    public void setJobs(List<String> jobs) {
        this.jobs = jobs;
    }

    public SortedMap<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(SortedMap<String, String> customFields) {
        this.customFields = customFields;
    }

    @Override
    public String toString() {
        // Reads the sync id and mandator through their getters, so it throws when those keys are
        // unset; exitdate, company, customFields and jobs are not printed.
        return "PersonDto [id=" + id + ", syncId=" + getSyncId() + ", mandator=" + getMandantennummer() + ", lastname=" + lastname + ", firstname=" + firstname + ", sex=" + sex + ", title=" + title + ", privateAddress=" + privateAddress + ", childAllowance=" + childAllowance + ", nameAtBirth=" + nameAtBirth + ", placeOfBirth=" + placeOfBirth + ", birthdate=" + birthdate + ", ssn=" + ssn + ", phone=" + phone + ", privPhone=" + privPhone + ", fax=" + fax + ", privFax=" + privFax + ", email=" + email + ", privEmail=" + privEmail + ", mobile=" + mobile + ", privMobile=" + privMobile + ", location=" + location + ", retirementDate=" + retirementDate + ", bankAccountIban=" + bankAccountIban + ", bankAccountBic=" + bankAccountBic + ", bankAccountBankName=" + bankAccountBankName + ", wageTypes=" + wageTypes + ", hierarchyitem=" + hierarchyitem + ", workingHoursPerWeek=" + workingHoursPerWeek + ", vacationDays=" + vacationDays + ", nationality=" + nationality + ", taxNumber=" +
                taxNumber + ", taxBracket=" + taxBracket + ", numberOfChildrens=" + numberOfChildrens + ", maritalStatus=" + maritalStatus + ", disabilities=" + disabilities + ", disabilityWeights=" + disabilityWeights + ", identcode=" + identcode + ", denomination=" + denomination + ", entrydate=" + entrydate + ", costCenters=" + costCenters + ", costCenterWeights=" + costCenterWeights + "]";
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getSyncId() {
        // Reads the value from customFields under the configured key rather than from the id
        // field.
        if(customFieldKeySyncId == null || customFieldKeySyncId.isEmpty()) {
            throw new RuntimeException("customFieldKeyDatevSyncId is not set!");
        }
        return getCustomFields().get(customFieldKeySyncId);
    }

    public void setSyncId(String syncId) {
        if(customFieldKeySyncId == null || customFieldKeySyncId.isEmpty()) {
            throw new RuntimeException("customFieldKeyDatevSyncId is not set!");
        }
        getCustomFields().put(customFieldKeySyncId, syncId);
    }

    public String getMandantennummer() {
        if(customFieldKeyMandantennummer == null || customFieldKeyMandantennummer.isEmpty()) {
            throw new RuntimeException("customFieldKeyMandantennummer is not set!");
        }
        return getCustomFields().get(customFieldKeyMandantennummer);
    }

    public void setMandantennummer(String mandantennummer) {
        if(customFieldKeyMandantennummer == null || customFieldKeyMandantennummer.isEmpty()) {
            throw new RuntimeException("customFieldKeyMandantennummer is not set!");
        }
        getCustomFields().put(customFieldKeyMandantennummer, mandantennummer);
    }

    public String getMandantenId() {
        // An unset key means no mandator id is tracked, so the result is an empty string rather
        // than an exception.
        if(customFieldKeyMandantenId == null || customFieldKeyMandantenId.isEmpty()) {
            return "";
        }
        return getCustomFields().get(customFieldKeyMandantenId);
    }

    public void setMandantenId(String mandantenId) {
        if(customFieldKeyMandantenId == null || customFieldKeyMandantenId.isEmpty()) {
            return;
        }
        getCustomFields().put(customFieldKeyMandantenId, mandantenId);
    }

    public List<String> getJobWeights() {
        return jobWeights;
    }

    public void setJobWeights(List<String> jobWeights) {
        this.jobWeights = jobWeights;
    }

    /**
     * Takes a PersonDto parameter, so it overloads rather than overrides Object.equals and applies
     * only where the argument's static type is PersonDto; it compares ids and throws if either id
     * is null.
     */
    public boolean equals(PersonDto p) {
        if(p != null && p.getId() != null && id != null) {
            return id.equals(p.getId());
        } else {
            throw new RuntimeException("ids required for equals");
        }
    }

    @Override
    public int compareTo(PersonDto p) {
        String left = lastname + firstname;
        return left.compareTo(p.getLastname() + p.getFirstname());
    }
}
