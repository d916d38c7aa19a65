package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used to store all users
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AllUsersResponse {
    /**
     * Stays null unless set through the builder, constructor or setter.
     */
    List<MatchStudioUserRB> users;
}
