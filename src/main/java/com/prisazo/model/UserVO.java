/*
 * Gathers a user's profile, credentials, type, identifiers and nested address records; Lombok
 * generates accessors, equality, a builder and constructors.
 */
package com.prisazo.model;

import com.prisazo.model.type.UserType;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserVO {

	private String firstName;
	private String lastName;
	private String password;
	private String mobileNo;
	private String emailId;
	private String security;
	private String answer;
	private String tokenInformation;
	private String uid;
	private String userName;
	private UserType userType;
	private UUID userId;
	private String fireBaseToken;
	private List<UserAddressVO> listUserAddressVO;
}
