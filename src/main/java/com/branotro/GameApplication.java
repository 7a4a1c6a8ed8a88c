package com.branotro;

import org.acra.ACRA;
import org.acra.CrashReportData;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's android.app.Application: it initialises ACRA, so that the crash check's silent
 * reports are made. The reports' destination is not reachable from here: no report leaves the
 * device, each one is kept in the app's CRASH_REPORTS file. A report holds the app's and the
 * device's version, the stack trace and the custom data (the device's UID).
 */
@ReportsCrashes(formKey = "", customReportContent = { ReportField.REPORT_ID, ReportField.APP_VERSION_CODE,
		ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME, ReportField.PHONE_MODEL, ReportField.ANDROID_VERSION,
		ReportField.STACK_TRACE, ReportField.CUSTOM_DATA, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE,
		ReportField.IS_SILENT })
public class GameApplication extends android.app.Application {
	public static final String CRASH_REPORTS = "crash_reports.txt";

	@Override
	public void onCreate() {
		ACRA.init(this);
		ErrorReporter.getInstance().setReportSender(new ReportSender() {
			@Override
			public void send(CrashReportData report) throws ReportSenderException {
				try {
					FileOutputStream out = openFileOutput(CRASH_REPORTS, MODE_APPEND);
					report.store(out, null);
					out.close();
				} catch (IOException e) {
					throw new ReportSenderException("The report could not be kept", e);
				}
			}
		});
		super.onCreate();
	}
}
