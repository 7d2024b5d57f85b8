/*
 * Stand-in for Google Play services' PersonBuffer: loaded people.
 */
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.ArrayList;
import java.util.List;

public class PersonBuffer extends AbstractDataBuffer<Person> {
    public PersonBuffer(List<Person> people) {
        super(new ArrayList<>(people));
    }
}
