/*
 * Shows today's crew members as list rows. refresh turns each TodayCrewEntity into a CrewMember
 * that holds a full name and the staff member's crews from getCrewCommaDel. When the input is null
 * or empty, refresh adds one placeholder row instead. It then tells the list to redraw. getView
 * inflates a fresh row on each call and hides the crew line while only the placeholder is shown.
 */
package com.torvevia.fmconwayrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;

import java.util.ArrayList;
import java.util.List;

public class ActiveCrewAdapter extends BaseAdapter {

    List<CrewMember> _crewMembers = new ArrayList<>();

    Context _context;

    /**
     * True only while _crewMembers holds real members; getView reads it to hide the crew section.
     */
    boolean _crewExist = false;

    public ActiveCrewAdapter(Context context){
        this._context = context;
    }

    public void refresh(List<TodayCrewEntity> todayCrews) {

        _crewMembers.clear();

        if(todayCrews != null && todayCrews.size() != 0){

            _crewExist = true;
            for(TodayCrewEntity todayCrew : todayCrews){
            CrewMember member = new CrewMember();
            member.Name = todayCrew.Staff.Forename + " " + todayCrew.Staff.Surname;
            member.Crew = todayCrew.Staff.getCrewCommaDel();
            _crewMembers.add(member);
            }
        } else {

            // The placeholder has no Crew value, so getView would print "Crew: null" if the
            // section were visible.
            CrewMember member = new CrewMember();
            member.Name = "No crew members selected";
            _crewExist = false;
            _crewMembers.add(member);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _crewMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return  _crewMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        // convertView is ignored, so each call inflates and looks up a new row.
        View view = inflater.inflate(R.layout.activity_crew_member_row, parent, false);
        TextView textView = (TextView)view.findViewById(R.id.crew_member_name);
        CrewMember member = _crewMembers.get(position);
        textView.setText(member.Name);
        LinearLayout crewLayout = (LinearLayout)view.findViewById(R.id.crew_info);
        crewLayout.setVisibility(_crewExist ? View.VISIBLE : View.GONE);
        textView = (TextView)view.findViewById(R.id.crew_name);
        textView.setText("Crew: "+member.Crew);

        return view;
    }

    public class CrewMember {
        public String Name;
        public String Crew;
    }

}
