-- The OAuth client's secret is kept as a bcrypt hash of rebana-secret; OAuthTokenController
-- matches it with the PasswordEncoder.

update OAUTH_CLIENT_DETAILS set CLIENT_SECRET = '{bcrypt}$2a$10$gL19t8LT3w7EGYu1aVqn2Oz3e/oV/QcGyNPBUSeQzlBlLSHKNtPcO'
where CLIENT_ID = 'rebana-client';
