/*
 * Synchronizes employees from SP-Data into perview, on a cron schedule or once at startup. A run
 * loads the active perview persons and indexes them by sync id. It then fetches the SP-Data
 * employee list, writes it to a file and, for each employee, updates the matching perview person
 * or creates a new one, sending it with a POST. The static PersonDto settings are copied from
 * configuration before any person is built or updated. Each run replaces the shared report, fills
 * it with created, updated, unchanged and failed persons, and mails it whether the run finishes or
 * aborts with an exception.
 */
package de.beldefen.sp.schedulers;

import de.beldefen.sp.CommonUtils;
import de.beldefen.sp.api.PerviewApi;
import de.beldefen.sp.api.PerviewApiClient;
import de.beldefen.sp.api.SPDataReadApi;
import de.beldefen.sp.dto.PersonDto;
import de.beldefen.sp.mail.ExportToSPDataReport;
import de.beldefen.sp.mail.ImportToPerviewReport;
import de.beldefen.sp.mail.MailReportSender;

import generated.Mitarbeiter.Daten;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ImportFromSPDataToPerviewScheduler {

	private static final Logger LOG = LoggerFactory.getLogger(ImportFromSPDataToPerviewScheduler.class);

	@Autowired
	private SPDataReadApi spDataReadApi;

	@Autowired
	private PerviewApi perviewApi;

	@Autowired
	private PerviewApiClient perviewApiClient;

	@Autowired
	private CommonUtils commonUtils;

	@Autowired
	private MailReportSender mail;

	@Value("${customFieldKeySyncId:syncId}")
	private String customFieldKeySyncId;

	@Value("${customFieldKeyMandantennummer:Mandantennummer}")
	private String customFieldKeyMandantennummer;

	@Value("${exportPersonsLimit:0}")
	private Integer exportPersonsLimit;

	@Value("${spdataImportXmlFileOut:}")
	private String spdataXmlFile;

	@Value("${defaultCompany:}")
	private String defaultCompany;

	@Value("${import.schedule.cron.enabled:false}")
	private boolean scheduleEnabled;

	@Value("${runImportOnStartup:false}")
	private boolean runImportOnStartup;

	@Value("${doUpdatePersonsOnImport:true}")
	private boolean doUpdatePersonsOnImport;

	@Value("${doCreatePersonsOnImport:true}")
	private boolean doCreatePersonsOnImport;

	@Value("${doLogAllPersonsJsonOnImport:false}")
	private boolean doLogAllPersonsJsonOnImport;

	/**
	 * The report of the current run; each run starts with a fresh one.
	 */
	ImportToPerviewReport importReport = new ImportToPerviewReport();

	ExportToSPDataReport exportReport = new ExportToSPDataReport();

	/**
	 * This is run any time the Spring boot application is re- started.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void onApplicationReady() {
		// The startup run still passes the scheduleEnabled check, so with scheduling disabled
		// runImportOnStartup alone imports nothing.
		if (runImportOnStartup) {
			importFromSPDataToPerview();
		}
	}

	/**
	 * synchronized keeps a startup run and a cron run from overlapping, since both replace
	 * importReport and set the static PersonDto fields.
	 */
	@Scheduled(cron = "${import.schedule.cron}")
	public synchronized void importFromSPDataToPerview() {
		// Returns before the report is reset, so a disabled run sends no mail.
		if (!scheduleEnabled) {
			return;
		}
		importReport = new ImportToPerviewReport();
		try {
			LOG.info("Start import of employees from SP-Data to perview");

			LOG.info("scheduleEnabled=" + scheduleEnabled);
			LOG.info("runImportOnStartup=" + runImportOnStartup);
			LOG.info("doUpdatePersonsOnImport=" + doUpdatePersonsOnImport);
			LOG.info("doCreatePersonsOnImport=" + doCreatePersonsOnImport);

			// These statics are shared by every PersonDto, so they must be set before p.update(m)
			// or new PersonDto(m) below.
			PersonDto.customFieldKeySyncId = customFieldKeySyncId;
			PersonDto.customFieldKeyMandantennummer = customFieldKeyMandantennummer;
			PersonDto.defaultCompany = defaultCompany;

			LOG.info("customFieldKeySyncId=" + customFieldKeySyncId);
			LOG.info("customFieldKeyDatevMandator=" + customFieldKeyMandantennummer);
			LOG.info("defaultCompany=" + defaultCompany);

			List<PersonDto> existingPerviewPersons;
			Map<String, PersonDto> existingPerviewPersonsBySyncId = new HashMap<>();

			existingPerviewPersons = perviewApiClient.fetchExistingActivePerviewPersons();

			int existingPerviewPersonsWithoutSyncId = 0;
			// For duplicate sync ids the first person wins; later ones are only logged and never
			// updated. Persons without a sync id are counted but can never match. Example: sync
			// ids A, A and blank give a map size of 1 and a without-sync-id count of 1.
			for (PersonDto p : existingPerviewPersons) {

				String syncId = p.getSyncId();
				if (StringUtils.hasText(syncId)) {
					PersonDto existing = existingPerviewPersonsBySyncId.get(syncId);
					if (existing == null) {
						existingPerviewPersonsBySyncId.put(syncId, p);
					} else {
						LOG.warn("Found more than one person with sysncId: " + syncId);
						LOG.warn("person: " + existing);
						LOG.warn("and: " + p);
					}
				} else {
					existingPerviewPersonsWithoutSyncId++;
				}
			}
			LOG.info("existingPerviewPersonsBySyncId=" + existingPerviewPersonsBySyncId.size());
			LOG.info("existingPerviewPersonsWithoutSyncId=" + existingPerviewPersonsWithoutSyncId);

			LOG.info("Fetching SP-Data employees: ");

			Daten spdata = spDataReadApi.getMitarbeiter();

			LOG.info("Writing received SP-Data xml to file: " + spdataXmlFile);
			// Runs before any person is processed, so a failure here aborts the whole run through
			// the outer catch.
			SPDataUtils.writeSpDataToFile(spdata, spdataXmlFile);

			LOG.info("Fetching mitarbeiter list from xml: ");

			List<Daten.Mitarbeiter> employees = spdata.getMitarbeiter();

			LOG.info("Retrieved employees from SP-Data {} ", employees.size());

			for (Daten.Mitarbeiter m : employees) {

				// An employee whose sync id has no entry gets null here and takes the create
				// branch.
				PersonDto p = existingPerviewPersonsBySyncId.get(m.getSyncid());

				LOG.info("Processing mitarbeiter from SP-Data: {} {} {}", m.getSyncid(), m.getVorname(),
						m.getNachname());

				boolean doPost = false;
				boolean isUpdate = false;
				boolean isCreate = false;

				try {
					if (p != null) {

						if (doUpdatePersonsOnImport) {

							isUpdate = true;

							LOG.info("Found matching existing perview person: {}", p.getNameAndAllIds());

							// save person before update:
							String personJsonBeforeUpdate = pretty(p);

							p.update(m);

							// save person after update:
							String personJsonAfterUpdate = pretty(p);

							// A change is detected by comparing the JSON before and after update;
							// when update(m) alters nothing, no POST is sent and the person counts
							// as unchanged.
							doPost = !personJsonAfterUpdate.equals(personJsonBeforeUpdate);

							if (doPost || doLogAllPersonsJsonOnImport) {
								LOG.info("personJsonBeforeUpdate=" + personJsonBeforeUpdate);
								LOG.info("personJsonAfterUpdate=" + personJsonAfterUpdate);
							}

						}
					} else {

						if (doCreatePersonsOnImport) {

							isCreate = true;

							p = new PersonDto(m);

							String newPersonJson = pretty(p);

							LOG.info("Creating new perview person from SP-Data mitarbeiter: {}", p.getNameAndAllIds());
							LOG.info("newPersonJson=" + newPersonJson);

							doPost = true;
						}
					}

					LOG.info("--> doPost=" + doPost + ", isUpdate=" + isUpdate + ", isCreate=" + isCreate);

					// When p is null because creation is disabled, nothing is posted and, through
					// the p != null check below, the employee is not counted as unchanged either.
					if (doPost && p != null && ((isUpdate && doUpdatePersonsOnImport)
							|| (isCreate && doCreatePersonsOnImport))) {

						ResponseEntity<PersonDto> response = perviewApi.postPerviewPerson(p);

						// Create and update use the same POST, and the response status decides how
						// it is reported: 201 means created, 200 means updated. Any other status
						// lands in neither list nor in the unchanged count.
						if (HttpStatus.CREATED == response.getStatusCode()) {
							importReport.addCreatedPerson(p);
							LOG.info("Created Person: {}", p.getNameAndAllIds());
						}

						if (HttpStatus.OK == response.getStatusCode()) {
							importReport.addUpdatedPerson(p);
							LOG.info("Updated Person: {}", p.getNameAndAllIds());
						}
					} else {
						if (p != null) {
							LOG.info("Unchanged Person: {}", p.getNameAndAllIds());
							importReport.incrementUnchangedCount();
						}
					}
				} catch (Exception e) {
					// A per-person failure is recorded and the loop goes on with the next
					// employee. p may still be null here, for example when new PersonDto(m)
					// throws, so the log falls back to the sync id.
					importReport.addError(p, e.getMessage());
					LOG.error("Import of person failed: {}", p != null ? p.getNameAndAllIds() : m.getSyncid(), e);
				}
			}

			mail.send(importReport);
			LOG.info("Finished import of employees from SP-Data to perview");

		} catch (Exception ex) {
			// Catches failures outside the per-person loop, such as fetching persons or SP-Data.
			// Results already recorded stay in the mailed report.
			importReport.addError(commonUtils.getExceptionDetails(ex));
			mail.send(importReport);
			LOG.error("Failed import of employees from SP-Data to perview", ex);
		}
	}

	/**
	 * Change detection relies on this producing identical text for identical person state.
	 */
	private String pretty(Object object) {
		return commonUtils.pretty(object, true);
	}
}
