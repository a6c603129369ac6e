/*
 * Builds an on-site risk assessment for the crew's uncompleted day record and returns it to the
 * caller as JSON under the "RA" extra. Risk assessment questions are shown in a RecyclerView,
 * grouped under subsection header rows. save is the central loop. It validates every answer and
 * the yes/no agreement, then opens a signature dialog for the first crew member who has not
 * signed. That dialog stores the signature, records its ID in the shared signatures map and calls
 * save again. The loop repeats until every member has an ID, then the result is set with
 * RESULT_OK.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.DateFormatters;
import com.torvevia.fmconwayrl.Core.SignatureView;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Core.Utils;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Adapters.DRSLocationRiskAssessmentAdapter;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistEntity;
import com.torvevia.fmconwayrl.Database.Checklists.ChecklistQuestionEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentQuestionEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentSignatureEntity;
import com.torvevia.fmconwayrl.Database.StaffEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DRSLocationRiskAssessmentActivity extends	BaseActivity {

	DatabaseManager _dbManager;

	private EditText siteLocation;
	private EditText workingHours;
	private Spinner roadType;
	private LinearLayout roadSpeed;
	private EditText notes;
	private RadioGroup agree;

	DRSLocationRiskAssessmentAdapter adapter;

	/**
	 * Maps each crew StaffID to the ID of that member's stored signature. A null value means the
	 * member has not signed yet, and save checks for exactly that.
	 */
	private HashMap<Integer, Integer> signatures;

	/**
	 * Set once in onCreate and used both for the date/time labels and as the assessment date in
	 * save. The recorded time is therefore when the screen opened, not when it was saved.
	 */
	private Date currentDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drslocation_risk_assessment);

		_dbManager = TApplication.getDatabase(this);

		setupToolbar("On site Risk Assessment");

		// Load the current crew members; each one needs a signature
		signatures = new HashMap<>();

		// The crew list of today's uncompleted record seeds the signatures map. Every member
		// starts with a null entry, so each one is asked to sign.
		TodayEntity t = TodayEntity.getUncompleted(
				User.getAuthenticationToken(getApplicationContext()).CrewID,
				_dbManager.getReadableDatabase());

		List<TodayCrewEntity> crew = t
				.getTodaysCrew(_dbManager.getReadableDatabase());

		// A StaffID that appears twice collapses into one map key, so that person is asked to sign
		// only once.
		for (TodayCrewEntity curr : crew) {
			signatures.put(curr.StaffID, null);
		}

		this.suppressAuthCheck = true;

		siteLocation = findViewById(R.id.siteLocation);
		workingHours = findViewById(R.id.idWorkingHours);
		roadType = findViewById(R.id.idRoadType);
		roadSpeed =  findViewById(R.id.idRoadSpeed);
		notes =  findViewById(R.id.idNotes);
		agree =  findViewById(R.id.idAgree);

		// These header fields are hidden but still populated. save still reads roadType, the
		// roadSpeed checkboxes and workingHours from them.
		findViewById(R.id.titleLabel).setVisibility(View.GONE);

		findViewById(R.id.siteLocationLabel).setVisibility(View.GONE);
		siteLocation.setVisibility(View.GONE);
		findViewById(R.id.idRoadSpeedLabel).setVisibility(View.GONE);
		roadSpeed.setVisibility(View.GONE);
		findViewById(R.id.idRoadTypeLabel).setVisibility(View.GONE);
		roadType.setVisibility(View.GONE);
		findViewById(R.id.idDateLabel).setVisibility(View.GONE);
		findViewById(R.id.idDate).setVisibility(View.GONE);
		findViewById(R.id.idTimeLabel).setVisibility(View.GONE);
		findViewById(R.id.idTime).setVisibility(View.GONE);
		findViewById(R.id.idWorkingHoursLabel).setVisibility(View.GONE);
		workingHours.setVisibility(View.GONE);

		// Each question in the road speed checklist becomes a checkbox, and getSpeedCheck joins
		// the labels of the checked ones. If the checklist is absent, no boxes exist and the speed
		// value is an empty string.
		ChecklistEntity cs = ChecklistEntity.get("Risk Assessment Road Speed",
				_dbManager.getReadableDatabase());

		if (cs != null) {
			for (ChecklistQuestionEntity csq : ChecklistQuestionEntity
					.getByChecklistID(cs.ID, _dbManager.getReadableDatabase())) {

				CheckBox newbox = new CheckBox(getApplicationContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 20, 0);
				newbox.setLayoutParams(params);
				newbox.setText(csq.Question);
				roadSpeed.addView(newbox);

			}
		}

		// The road type spinner options come from a second checklist. If that checklist is absent,
		// the spinner is empty and getSelectedItem in save yields null.
		List<String> roadTypes = new ArrayList<String>();

		ChecklistEntity cs1 = ChecklistEntity.get("Risk Assessment Road Type",
				_dbManager.getReadableDatabase());

		if (cs1 != null) {
			for (ChecklistQuestionEntity csq : ChecklistQuestionEntity
					.getByChecklistID(cs1.ID, _dbManager.getReadableDatabase())) {

				roadTypes.add(csq.Question);

			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, roadTypes);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roadType.setAdapter(dataAdapter);

		// The location extra only fills the hidden site location field. No field of the assessment
		// built in save takes it.
		String loc = getIntent().getStringExtra("location");
		if (siteLocation != null)
			siteLocation.setText(loc);

		// Choosing any option clears the "Select option" errors that isValidForm placed on every
		// radio button.
		agree.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < agree.getChildCount(); i++) {
					RadioButton radioButton = (RadioButton) agree.getChildAt(i);
					radioButton.setError(null);
				}
			}
		});

		adapter = new DRSLocationRiskAssessmentAdapter();
		RecyclerView recyclerView = findViewById(R.id.idRecyclerView);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(adapter);

		final TextView date = findViewById(R.id.idDate);
		final TextView time = findViewById(R.id.idTime);

		String dateString = DateFormatters.getDate(currentDate = new Date());
		String timeString = DateFormatters.getTime(currentDate);

		date.setText(dateString);
		time.setText(timeString);

		load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void load() {
		// Creates one blank answer per stored question, copying its ID, text and subsection.
		// Failed is left unset so the question counts as unanswered. The handle is closed before
		// the answers are handed to loadChecklists.
		SQLiteDatabase rdb = TApplication.getDatabase(this)
				.getReadableDatabase();

		List<RiskAssessmentAnswerEntity> answers = new ArrayList<RiskAssessmentAnswerEntity>();

		for (RiskAssessmentQuestionEntity q : RiskAssessmentQuestionEntity
				.get(rdb)) {
			RiskAssessmentAnswerEntity answer = new RiskAssessmentAnswerEntity();

			answer.QuestionID = q.ID;
			answer.question = q.Question;
			answer.subsection = q.Subsection;

			answers.add(answer);
		}
		rdb.close();
		this.loadChecklists(answers);
	}

	/**
	 * Shows a cancelable dialog with a drawing pad for one staff member, titled with their full
	 * name. Cancelling leaves their map entry null, so the next save reopens the same dialog.
	 */
	private void createSignatureBox(final int staffID) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.signature_view, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogTheme).setView(view).setCancelable(true);

		final AlertDialog dialog = builder.create();

		TextView name = view.findViewById(R.id.idCrewName);
		StaffEntity en = StaffEntity.get(staffID, _dbManager.getReadableDatabase());
		name.setText(en.getFullName());

		final SignatureView _signature = new SignatureView(this, null);

		view.findViewById(R.id.idClear).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						_signature.clear();
					}
				});

		_signature.setBackgroundColor(Color.WHITE);
		RelativeLayout rl = view.findViewById(R.id.signatureContainer);
		rl.addView(_signature, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		view.findViewById(R.id.idFinish).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Any pixel that is not pure white counts as ink. An untouched white
						// canvas therefore fails and shows "Your signature is required", leaving
						// the dialog open.
						Bitmap bitmap = _signature.save();

						int[] allpixels = new int[bitmap.getHeight()
								* bitmap.getWidth()];

						bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0,
								bitmap.getWidth(), bitmap.getHeight());

						boolean isPainted = false;
						for (int i : allpixels) {
							if (i != Color.WHITE)
								isPainted = true;
						}

						if (isPainted == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DRSLocationRiskAssessmentActivity.this);
							builder.setMessage("Your signature is required")
									.setTitle("Signature").show();
						} else {

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
							byte[] image = bos.toByteArray();
							RiskAssessmentSignatureEntity sig = new RiskAssessmentSignatureEntity();
							sig.Signature = image;
							sig.StaffID = staffID;

							// The ID read from sig after persist is what save later passes to
							// RiskAssessmentSignatureEntity.get to reload the signature.
							sig.persist(_dbManager.getWritableDatabase());

							signatures.put(staffID, sig.ID);

							// Re-running save checks everything again. It then either opens the
							// next unsigned member's dialog or builds and returns the assessment.
							save(null);

							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	/**
	 * Only checks that one agreement option is selected. When none is, it scrolls to the group and
	 * marks every button with an error.
	 */
	private boolean isValidForm() {
		boolean valid = true;

		// Check this satisfies the criteria
		if (agree.getCheckedRadioButtonId() == -1) {
			focusOnView(agree);

			for (int i = 0; i < agree.getChildCount(); i++) {
				RadioButton radioButton = (RadioButton) agree.getChildAt(i);
				radioButton.setError("Select option");
			}

			valid = false;
		}

		return valid;
	}

	/**
	 * Joins the labels of the checked speed boxes, each followed by a space. For example, checking
	 * "30" and "50" gives "30 50 " with a trailing space.
	 */
	private String getSpeedCheck() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < roadSpeed.getChildCount(); i++) {

			CheckBox cb = (CheckBox) roadSpeed.getChildAt(i);

			if (cb.isChecked()) {
				sb.append(cb.getText());
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * The scroll is posted so it runs after pending layout. It stops 70 pixels above the view's
	 * top so the view is not flush with the edge.
	 */
	private final void focusOnView(final View view) {
		(findViewById(R.id.idScrollView)).post(new Runnable() {
			@Override
			public void run() {
				(findViewById(R.id.idScrollView)).scrollTo(0,
						view.getTop() - 70);
			}
		});
	}

	/**
	 * Walks every row instead of stopping at the first problem, so all invalid rows are flagged
	 * together. Header rows are skipped. A null Failed means unanswered, and Failed true also
	 * requires a non-empty reason. Flags are cleared on rows that now pass.
	 */
	private boolean isValidChecklist() {
		boolean isValid = true;

		for (int i = 0; i < adapter.getItems().size(); i++) {
			DRSLocationRiskAssessmentAdapter.Item item = adapter.getItems()
					.get(i);

			if (!item.isHeader()) {
				RiskAssessmentAnswerEntity a = item.getAnswer();

				if (a.Failed == null) {
					item.setValidationFail(true);
					adapter.refresh(i);
					isValid = false;
				}
				else {
					item.setValidationFail(false);
				}

				if (a.Failed != null && a.Failed == true
						&& (a.reason == null || a.reason.isEmpty())) {
					item.setValidationReasonFail(true);
					adapter.refresh(i);
					isValid = false;
				}
				else {
					item.setValidationReasonFail(false);
				}
			}
		}

		return isValid;
	}

	/**
	 * Questions with a null subsection are grouped under an empty-string key. Within a group,
	 * questions keep their load order. Groups follow HashMap key order, so the order of sections
	 * is not tied to question order. Each group is preceded by a header Item built from its key.
	 */
	private void loadChecklists(List<RiskAssessmentAnswerEntity> answers) {
		List<DRSLocationRiskAssessmentAdapter.Item> items = new ArrayList<DRSLocationRiskAssessmentAdapter.Item>();

		Map<String, List<DRSLocationRiskAssessmentAdapter.Item>> subsectionMap = new HashMap<String, List<DRSLocationRiskAssessmentAdapter.Item>>();

		for (RiskAssessmentAnswerEntity a : answers) {
			DRSLocationRiskAssessmentAdapter.Item item = new DRSLocationRiskAssessmentAdapter.Item(a);
			String subsection = a.subsection != null ? a.subsection : "";

			if (subsectionMap.get(subsection) != null) {
				subsectionMap.get(subsection).add(item);
			}
			else {
				subsectionMap.put(subsection, new ArrayList<DRSLocationRiskAssessmentAdapter.Item>());
				subsectionMap.get(subsection).add(item);
			}
		}

		for (String key : subsectionMap.keySet()) {
			DRSLocationRiskAssessmentAdapter.Item subsection = new DRSLocationRiskAssessmentAdapter.Item(key);
			items.add(subsection);
			items.addAll(subsectionMap.get(key));
		}

		adapter.setQuestions(items);
	}

	/**
	 * Called both from the save button and from the signature dialog. The view argument is not
	 * used.
	 */
	public void save(View view) {

		if (!isValidChecklist())
			return;

		if (!isValidForm())
			return;


		// ensure all signatures are present. This is needed after dialog opens
		// for new sig
		for (Integer s : signatures.keySet()) {
			// Only the first unsigned member's dialog is opened. The return stops the build until
			// that member signs.
			if (signatures.get(s) == null) {
				createSignatureBox(s);
				return;
			}
		}

		// build the RA

		RiskAssessmentEntity ra = new RiskAssessmentEntity();

		ra.Answers = adapter.getAnswers();
		ra.date = currentDate;
		ra.notes = notes.getText().toString();
		ra.roadSpeed = getSpeedCheck();
		ra.roadType = (String) roadType.getSelectedItem();
		ra.satisfied = getSatisfied();
		ra.workingHours = workingHours.getText().toString();

		ra.signatures = new ArrayList<RiskAssessmentSignatureEntity>();

		// load up the signatures from the DB
		for (Integer x : signatures.values()) {

			ra.signatures.add(RiskAssessmentSignatureEntity.get(x,
					_dbManager.getReadableDatabase()));

		}

		Intent intent = new Intent();

		intent.putExtra("RA", Utils.getGson().toJson(ra));

		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * Returns true only when the checked button's text equals "Yes", ignoring case. It relies on
	 * isValidForm having already ensured that a button is checked.
	 */
	private boolean getSatisfied() {
		int selectedId = agree.getCheckedRadioButtonId();
		RadioButton rb = agree.findViewById(selectedId);
		int index = agree.indexOfChild(rb);
		RadioButton radioButton = (RadioButton) agree.getChildAt(index);
		String selection = radioButton.getText().toString();

		return selection.toUpperCase().equals(
				"Yes".toUpperCase());
	}
}
