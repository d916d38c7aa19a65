/*
 * Carries a set of string identifiers, so duplicate ids collapse to one.
 */
package com.nordeno.identity.common.beans;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IdsWB {

    private Set<String> ids;

}
