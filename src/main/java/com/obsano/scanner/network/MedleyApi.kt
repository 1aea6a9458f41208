/*
 * Declares the Retrofit endpoints the scanner app calls on its mobile backend, as suspend
 * functions that Retrofit implements and decodes into the data-package types. The calls cover
 * sign-in, settings and release checks, box and product scanning operations, and an intake-session
 * workflow. In that workflow a session is started, has its metadata patched, gets lines added,
 * deleted or allocated to locations, and is then completed or cancelled. Every session and line
 * call takes the identifiers as path segments supplied by the caller. Relative paths have no
 * leading slash, so Retrofit resolves them beneath the base URL's own path.
 */
package com.obsano.scanner.network

import com.obsano.scanner.data.AddIntakeLineRequest
import com.obsano.scanner.data.AdjustRequest
import com.obsano.scanner.data.AllocateLineLocationsRequest
import com.obsano.scanner.data.AppReleaseManifest
import com.obsano.scanner.data.BoxRowDto
import com.obsano.scanner.data.CreateProductRequest
import com.obsano.scanner.data.CreateProductResponse
import com.obsano.scanner.data.IntakeSummaryResponse
import com.obsano.scanner.data.LoginRequest
import com.obsano.scanner.data.LoginResponse
import com.obsano.scanner.data.LookupRequest
import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.data.MobileSettingsResponse
import com.obsano.scanner.data.OkResponse
import com.obsano.scanner.data.PendingAllocationSessionsResponse
import com.obsano.scanner.data.ReceiveRequest
import com.obsano.scanner.data.ReceivingLineDto
import com.obsano.scanner.data.ReceivingSessionDto
import com.obsano.scanner.data.StartIntakeRequest
import com.obsano.scanner.data.UpdateIntakeMetaRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface MedleyApi {
    @POST("api/mobile/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("api/mobile/settings")
    suspend fun settings(): MobileSettingsResponse

    @GET("api/mobile/app/version")
    suspend fun releaseManifest(): AppReleaseManifest

    @GET
    suspend fun releaseManifestUrl(@Url url: String): AppReleaseManifest

    @GET("api/mobile/scanner/box/{id}/contents")
    suspend fun boxContents(@Path("id") id: String): List<BoxRowDto>

    @POST("api/mobile/scanner/adjust")
    suspend fun adjust(@Body body: AdjustRequest): OkResponse

    @POST("api/mobile/scanner/receive")
    suspend fun receive(@Body body: ReceiveRequest): OkResponse

    @POST("api/mobile/scanner/lookup")
    suspend fun lookup(@Body body: LookupRequest): LookupResult

    @POST("api/mobile/scanner/products")
    suspend fun createProduct(@Body body: CreateProductRequest): CreateProductResponse

    @GET("api/mobile/scanner/product/{id}")
    suspend fun refreshProduct(@Path("id") id: String): LookupResult

    @POST("api/mobile/intake/session")
    suspend fun startIntake(@Body body: StartIntakeRequest): ReceivingSessionDto

    @GET("api/mobile/intake/session/{id}")
    suspend fun getIntakeSession(@Path("id") id: String): ReceivingSessionDto

    @PATCH("api/mobile/intake/session/{id}")
    suspend fun updateIntakeMeta(
        @Path("id") id: String,
        @Body body: UpdateIntakeMetaRequest,
    ): ReceivingSessionDto

    /**
     * Cancelling is a POST on a sub-path rather than a DELETE, and it returns the updated session
     * instead of a bare acknowledgement.
     */
    @POST("api/mobile/intake/session/{id}/cancel")
    suspend fun cancelIntake(@Path("id") id: String): ReceivingSessionDto

    @POST("api/mobile/intake/session/{id}/lines")
    suspend fun addIntakeLine(
        @Path("id") id: String,
        @Body body: AddIntakeLineRequest,
    ): ReceivingLineDto

    @DELETE("api/mobile/intake/session/{id}/lines/{lineId}")
    suspend fun deleteIntakeLine(
        @Path("id") id: String,
        @Path("lineId") lineId: String,
    ): OkResponse

    /**
     * Shares its path with deleteIntakeLine and differs only in HTTP method; the PATCH body
     * carries the location allocation, and the updated line is returned.
     */
    @PATCH("api/mobile/intake/session/{id}/lines/{lineId}")
    suspend fun allocateIntakeLine(
        @Path("id") id: String,
        @Path("lineId") lineId: String,
        @Body body: AllocateLineLocationsRequest,
    ): ReceivingLineDto

    /**
     * POST and the GET in getIntakeSummary target the same path; POST performs the completion,
     * while GET only reads the resulting summary.
     */
    @POST("api/mobile/intake/session/{id}/complete")
    suspend fun completeIntake(@Path("id") id: String): IntakeSummaryResponse

    @GET("api/mobile/intake/pending-allocation")
    suspend fun pendingAllocationSessions(): PendingAllocationSessionsResponse

    @GET("api/mobile/intake/session/{id}/complete")
    suspend fun getIntakeSummary(@Path("id") id: String): IntakeSummaryResponse
}
